/*
 * Holds a keypad record read from the server, with Gson mapping each SerializedName JSON key onto
 * a property; every field is nullable, so an absent key leaves its property null.
 */
package com.tallevo.network.model.keypad

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "batteryLevel" fills the interpreted string and "batteryRaw" fills the integer
 * reading, while "cypher" is parsed as a nested CypherData object.
 */
data class GetKeypadResponseBody(
    @SerializedName("_id")
    val id: String?,
    @SerializedName("serialNumber")
    val serialNumber: String?,
    @SerializedName("lockID")
    val lockId: String?,
    @SerializedName("appBrand")
    val appBrand: String?,
    @SerializedName("appID")
    val appId: String?,
    @SerializedName("createdAt")
    val created: String?,
    @SerializedName("updatedAt")
    val updated: String?,
    @SerializedName("cypher")
    val cypher: CypherData?,
    @SerializedName("currentFirmwareVersion")
    val firmwareVersion: String?,
    @SerializedName("batteryLevel")
    val interpretedBatteryLevel: String?,
    @SerializedName("batteryRaw")
    val rawBatteryLevel: Int?,
)
