package com.tallevo.network.model.keypad

import com.google.gson.annotations.SerializedName

/**
 * A keypad's cypher, made of a low and a high part
 */
data class CypherData(
    @SerializedName("low")
    val low: String?,
    @SerializedName("high")
    val high: String?,
)
