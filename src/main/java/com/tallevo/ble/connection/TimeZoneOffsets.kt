/*
 * Holds an initial time zone offset plus two transition offsets and their times.
 */
package com.tallevo.ble.connection

data class TimeZoneOffsets(
    val timeZoneOffsetInitial: Byte,
    val timeZoneOffsetTransition1: Byte,
    val timeZoneOffsetTransition2: Byte,
    val transitionTime1: Long,
    val transitionTime2: Long,
)
