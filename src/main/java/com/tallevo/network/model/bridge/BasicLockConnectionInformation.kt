package com.tallevo.network.model.bridge

import com.google.gson.annotations.SerializedName

/**
 * Class representing the minimum information about a lock that is connected to a bridge.
 * */
data class BasicLockConnectionInformation(
    @SerializedName("_id") val id: String?,
    @SerializedName("LockID") val lockId: String?,
    @SerializedName("macAddress") val lockMacAddress: String?
)
