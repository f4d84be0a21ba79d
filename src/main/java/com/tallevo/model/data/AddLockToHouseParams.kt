/*
 * Request body for adding a lock to a house, where Gson writes the capitalised LockIDs and
 * LockName keys.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class AddLockToHouseParams(
    @SerializedName("houseID")
    val houseId: String?,
    @SerializedName("serialNumber")
    val serialNumber: String,
    @SerializedName("LockIDs")
    val lockIds: List<String>?,
    @SerializedName("LockName")
    val lockName: String?
)
