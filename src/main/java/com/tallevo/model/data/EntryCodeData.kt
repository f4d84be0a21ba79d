/*
 * Holds one entry code record as Gson deserializes it, with every field nullable, and
 * EntryCode.fromData maps it to the model.
 */
package com.tallevo.model.data

import com.tallevo.model.supporting.entryCode.EntryCodeState
import com.google.gson.annotations.SerializedName

internal data class EntryCodeData(
    val _id: String?,
    val pin: String?,
    val slot: Int?,
    @SerializedName(value = "userID", alternate = ["id"])
    val userID: String?,
    val firstName: String?,
    val lastName: String?,
    val state: EntryCodeState?,
    val accessType: String?,
    val accessTimes: String?,
    val accessRecurrence: String?
)
