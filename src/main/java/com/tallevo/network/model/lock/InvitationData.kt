/*
 * Holds one invitation record that Gson reads from JSON, binding each property to the key named in
 * its @SerializedName annotation.
 */
package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key absent from the JSON leaves that property null; dateCreated
 * is numeric while createdAt and updatedAt are strings.
 */
data class InvitationData(
    @SerializedName("invitationID")
    val invitationId: String?,
    @SerializedName("identifier")
    val identifier: String?,
    @SerializedName("deviceID")
    val deviceId: String?,
    @SerializedName("deviceType")
    val deviceType: String?,
    @SerializedName("rule")
    val rule: String?,
    @SerializedName("Type")
    val type: String?,
    @SerializedName("DateCreated")
    val dateCreated: Long?,
    @SerializedName("callingUserID")
    val callingUserId: String?,
    @SerializedName("Name")
    val name: String?,
    @SerializedName("createdAt")
    val createdAt: String?,
    @SerializedName("updatedAt")
    val updatedAt: String?
)
