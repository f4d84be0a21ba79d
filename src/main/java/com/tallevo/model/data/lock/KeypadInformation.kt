/*
 * Keypad details, with the battery level kept both as interpreted text and as a raw integer.
 */
package com.tallevo.model.data.lock

data class KeypadInformation(
    val id: String?,
    val serialNumber: String?,
    val lockId: String?,
    val firmwareVersion: String?,
    val interpretedBatteryLevel: String?,
    val rawBatteryLevel: Int?
)
