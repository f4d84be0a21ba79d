package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Keypad information returned from the server
 * @property id the ID used to reference the keypad
 * @property serialNumber the keypad's serial number
 * @property lockId the ID used to reference the associated lock
 * @property firmwareVersion the current firmware version on the keypad
 * @property interpretedBatteryLevel a string representing the current battery state of the device
 * @property rawBatteryLevel the raw battery level reported for the device
 */
data class BasicKeypadInformation (
    @SerializedName("_id")
    val id: String?,
    @SerializedName("serialNumber")
    val serialNumber: String?,
    @SerializedName("lockID")
    val lockId: String?,
    @SerializedName("currentFirmwareVersion")
    val firmwareVersion: String?,
    @SerializedName("batteryLevel")
    val interpretedBatteryLevel: String?,
    @SerializedName("batteryRaw")
    val rawBatteryLevel: Int?,
)
