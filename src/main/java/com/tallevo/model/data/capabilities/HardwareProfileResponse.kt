/*
 * Maps hardware profile strings in JSON onto device kinds via Gson's SerializedName values.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Response value of Hardware Profile capability
 */
enum class HardwareProfileResponse {
    @SerializedName("lock") LOCK,
    @SerializedName("keypad") KEYPAD,
    /**
     * Gson reads both connect and bridge as BRIDGE but always writes connect.
     */
    @SerializedName(value = "connect", alternate = ["bridge"]) BRIDGE,
    @SerializedName("doorbell") DOORBELL,
    @SerializedName("camera") CAMERA
}
