/*
 * Maps calibration strings from JSON onto enum constants through Gson's SerializedName values.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Response value of Calibration capability
 */
enum class CalibrationResponse {
    @SerializedName("singleTurn") SINGLE_TURN,
    @SerializedName("multiTurn") MULTI_TURN,
    /**
     * UNKNOWN has no SerializedName, so Gson reads and writes it as UNKNOWN.
     */
    UNKNOWN
}
