package com.tallevo.network.model.lock

import com.tallevo.network.model.RemoteImageProperties
import com.google.gson.annotations.SerializedName

/**
 * User information/details for a given lock
 * @property userType the user's type for the lock
 * @property rules the rules applied to the user
 * @property firstName user's first name
 * @property lastName user's last name
 * @property identifiers the user's identifiers
 * @property imageInfo the images associated with the user, by key
 */
data class BasicUserInformation(
    @SerializedName("UserType")
    val userType: String?,
    @SerializedName("rules")
    val rules: List<String>?,
    @SerializedName("FirstName")
    val firstName: String?,
    @SerializedName("LastName")
    val lastName: String?,
    @SerializedName("identifiers")
    val identifiers: List<String>?,
    @SerializedName("imageInfo")
    val imageInfo: Map<String, RemoteImageProperties>?,
)
