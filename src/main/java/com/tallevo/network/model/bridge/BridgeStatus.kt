package com.tallevo.network.model.bridge

import com.google.gson.annotations.SerializedName

/**
 * Class representing a bridge's status. This will include whether the bridge is currently on , when the
 * last time was when we have seen the bridge online, and when was the last time we say the bridge offline
 * */
data class BridgeStatus(
    @SerializedName("current") val currentState: String?,
    @SerializedName("updated") val updatedAt: String?,
    @SerializedName("lastOnline") val lastOnlineAt: String?,
    @SerializedName("lastOffline") val lastOfflineAt: String?
)
