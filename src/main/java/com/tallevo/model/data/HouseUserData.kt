/*
 * Describes one user of a house as Gson reads it, binding each field to its JSON key, including
 * the user's rule schedules and any invitation IDs.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class HouseUserData(
        @SerializedName("userID")
        val userID: String?,
        @SerializedName("userName")
        val userName: String?,
        @SerializedName("avatarImage")
        val avatarImage: String?,
        @SerializedName("credentialIconUrls")
        val credentialIconUrls: List<String>,
        @SerializedName("rule")
        val rules: HouseUserRulesData,
        @SerializedName("identifier")
        val rawIdentifier: String?,
        @SerializedName("invitationIDs")
        val invitationIDs: List<String>?
) {
    /**
     * An empty identifier reads as null, the same as a missing one, so callers need to test only
     * for null.
     */
    val identifier: String? get() = if (rawIdentifier.isNullOrEmpty()) null else rawIdentifier
}
