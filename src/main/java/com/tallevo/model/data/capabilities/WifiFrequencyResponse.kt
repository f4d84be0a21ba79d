/*
 * Maps the Wi-Fi band strings "2.4" and "5.0" onto enum constants for Gson.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class WifiFrequencyResponse {
    @SerializedName("2.4")
    TWO_DOT_FOUR,

    @SerializedName("5.0")
    FIVE_DOT_ZERO;
}
