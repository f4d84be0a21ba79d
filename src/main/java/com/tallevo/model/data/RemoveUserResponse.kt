/*
 * Carries the result of removing a user: notification channel, transaction IDs and asynchronous
 * errors, each optionally absent.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class RemoveUserResponse(
    @SerializedName("notificationChannel")
    var notificationChannel: NotificationChannelData?,

    @SerializedName("transactionIDs")
    var transactionIDs: List<String>?,

    @SerializedName("asyncErrors")
    var asyncErrors: AsyncErrors?
)
