/*
 * Pairs two nullable strings, low and high; either may be absent.
 */
package com.tallevo.model.data.keypad

data class Cypher(
    val low: String?,
    val high: String?
)
