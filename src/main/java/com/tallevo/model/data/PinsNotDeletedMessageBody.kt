/*
 * Holds a mutable title and message under matching JSON keys.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class PinsNotDeletedMessageBody(
    @SerializedName("title")
    var title: String,
    @SerializedName("message")
    var message: String
)
