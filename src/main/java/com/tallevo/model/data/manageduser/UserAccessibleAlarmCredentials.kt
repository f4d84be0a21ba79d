/*
 * One alarm credential read by Gson, where the JSON key keyFobID maps to the property keyFobId.
 */
package com.tallevo.model.data.manageduser

import com.google.gson.annotations.SerializedName

data class UserAccessibleAlarmCredentials(
    @SerializedName("type")
    val type: String,
    @SerializedName("pincode")
    val pincode: String,
    @SerializedName("keyFobID")
    val keyFobId: String,
)
