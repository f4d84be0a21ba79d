/*
 * Key entry: a non-null user id, a key string and an integer slot.
 */
package com.tallevo.model.data.lock

data class Key(
    val UserID: String,
    val key: String,
    val slot: Int
)
