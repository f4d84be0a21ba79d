/*
 * Pairs a delivery Protocol with an identifier, both mutable and non-null.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class NotificationChannelData(
    @SerializedName("type") var type: Protocol,
    @SerializedName("identifier") var identifier: String
)
