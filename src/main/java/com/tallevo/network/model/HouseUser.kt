/*
 * Builds a house user from HouseUserData. A missing id or name becomes an empty string, and the
 * raw rules are converted through HouseUserRules.
 */
package com.tallevo.network.model

import com.tallevo.model.data.HouseUserData

data class HouseUser(
    val id: String,
    val name: String,
    val thumbnailUrl: String?,
    val credentialIconUrls: List<String>,
    val rules: HouseUserRules,
    val identifier: String?,
    val invitationIDs: List<String>?
) {
    companion object {
        fun from(data: HouseUserData): HouseUser {
            return HouseUser(
                    id = data.userID.orEmpty(),
                    name = data.userName.orEmpty(),
                    thumbnailUrl = data.avatarImage,
                    credentialIconUrls = data.credentialIconUrls,
                    rules = HouseUserRules(data.rules),
                    identifier = data.identifier,
                    invitationIDs = data.invitationIDs
            )
        }

        fun HouseUserData.toHouseUser(): HouseUser = from(this)
    }

    fun getBestUserIdentifier(): String? {
        // Prefers a non-blank id, then a non-blank identifier. Since from() turns a missing id
        // into "", a user with neither returns null.
        return if (id.isNotBlank()) id else if (!identifier.isNullOrBlank()) identifier else null
    }
}
