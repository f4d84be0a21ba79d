package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * [state]: is a string value representing the state of the battery.
 */
class BatteryWarningPopupData(
    @SerializedName("state")
    val state: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("message")
    val message: String?
)
