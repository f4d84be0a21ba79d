/*
 * A doorbell a managed user can reach, read by Gson, with its ID, name and access level as
 * strings.
 */
package com.tallevo.model.data.manageduser

import com.google.gson.annotations.SerializedName

data class UserAccessibleDoorbellData(
    @SerializedName("doorbellID")
    val doorbellId: String,
    @SerializedName("doorbellName")
    val doorbellName: String,
    @SerializedName("accessLevel")
    val accessLevel: String,
)
