/*
 * One offline key: owner, slot, optional key text, and optional creation and load times.
 */
package com.tallevo.ble.supporting

import org.joda.time.DateTime

data class OfflineKey(
    val UserID: String,
    val slot: Int,
    val key: String?,
    val created: DateTime?,
    val loaded: DateTime?
)
