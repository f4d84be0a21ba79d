package com.tallevo.network.model.credential

import com.google.gson.annotations.SerializedName

/**
 * Response object for retrieving or generating a credential for a user
 * @property pin the user's PIN code credential
 * @property slot the keypad slot that this pin code corresponds with
 */
data class GetOrGenerateCredentialAndSlotForUserResponse(
    @SerializedName("pin") val pin: String,
    @SerializedName("slot") val slot: Int
)
