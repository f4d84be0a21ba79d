/*
 * An immutable pair of an updated flag and a latestValueSeconds Long, with data-class equality and
 * copy.
 */
package com.tallevo.ble.connection

data class SyncStatus(
    val updated: Boolean,
    val latestValueSeconds: Long
)
