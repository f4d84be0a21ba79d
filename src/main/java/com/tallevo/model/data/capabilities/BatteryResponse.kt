package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Response value of Battery capability
 */
enum class BatteryResponse {
    @SerializedName("AA") AA,
    @SerializedName("CR123") CR123,
    /**
     * Only the literal "UNKNOWN" maps here; Gson gives null otherwise.
     */
    UNKNOWN
}
