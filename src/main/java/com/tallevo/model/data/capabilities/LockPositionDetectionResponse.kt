/*
 * Maps the JSON strings that name how a lock detects its position onto enum constants for Gson.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class LockPositionDetectionResponse {
    @SerializedName("accelerometer")
    ACCELEROMETER,

    @SerializedName("automatic")
    AUTOMATIC,

    @SerializedName("mechanicalEncoder")
    MECHANICAL_ENCODER,

    @SerializedName("magneticEncoder")
    MAGENETIC_ENCODER,

    UNKNOWN;
}
