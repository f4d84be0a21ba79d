/*
 * Gson fills this from JSON for one key entry; slot is an integer, the other fields are strings,
 * and all are nullable.
 */
package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

data class OfflineKeyData(
    @SerializedName("UserID")
    val userId: String?,
    @SerializedName("slot")
    val slot: Int?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("created")
    val created: String?,
    @SerializedName("loaded")
    val loaded: String?
)
