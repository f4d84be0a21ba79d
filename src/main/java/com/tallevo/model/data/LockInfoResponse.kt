/*
 * Carries one lock's details, mapping capitalized JSON keys like LockID and a lowercase houseId to
 * properties; Gson parses Updated and Created into Date.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName
import java.util.Date

data class LockInfoResponse(
    @SerializedName("LockID")
    val lockId: String?,
    @SerializedName("LockName")
    val lockName: String?,
    @SerializedName("Type")
    val type: String?,
    @SerializedName("Updated")
    val updated: Date?,
    @SerializedName("Created")
    val created: Date?,
    @SerializedName("houseId")
    val houseId: String?
)
