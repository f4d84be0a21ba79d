package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Response value of Auto Lock Capability
 */
enum class AutoLockCapabilityResponse {
    /**
     * Lowercase JSON values; Gson yields null for any other string.
     */
    @SerializedName("timed") TIMED,
    @SerializedName("instant") INSTANT
}
