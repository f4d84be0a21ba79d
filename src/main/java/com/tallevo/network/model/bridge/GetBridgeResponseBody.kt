/*
 * Holds a bridge record as Gson maps it from JSON, with SerializedName linking server keys to
 * renamed properties, such as mfgBridgeID to manufacturerId. Nested locks and status are parsed
 * into their own classes. Every property is nullable, so a key missing from the response leaves
 * that property null.
 */
package com.tallevo.network.model.bridge

import com.google.gson.annotations.SerializedName

data class GetBridgeResponseBody(
    @SerializedName("_id") val id: String?,
    @SerializedName("mfgBridgeID") val manufacturerId: String?,
    @SerializedName("deviceModel") val deviceModel: String?,
    @SerializedName("operative") val operative: Boolean?,
    @SerializedName("firmwareVersion") val firmwareVersion: String?,
    @SerializedName("hyperBridge") val supportsHyperBridge: Boolean?,
    @SerializedName("locks") val locks: List<BasicLockConnectionInformation>?,
    @SerializedName("status") val status: BridgeStatus?,
    @SerializedName("appID") val appId: String?,
    @SerializedName("wifiMacAddress") val wifiMacAddress: String?,
    @SerializedName("bridgeAuthToken") val bridgeAuthenticationToken: String?,
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("updatedAt") val updatedAt: String?
)
