package com.tallevo.model

import androidx.core.text.HtmlCompat
import com.tallevo.model.data.HouseData
import com.google.gson.JsonObject
import java.net.URL

class House {

    // House meta data.
    var id: String? = null
    var name: String? = null
    var housePicture: URL? = null
    var users: List<User>? = null
    var locks: List<Lock>? = null

    companion object Factory {

        private const val HOUSE_ID = "houseID"
        private const val HOUSE_NAME = "houseName"

        private const val URL = "url"

        fun fromData(houseData: HouseData) = House().apply {
            id = houseData.HouseID
            houseData.HouseName?.also {
                // fromHtml turns HTML markup and entities into plain text, so the stored name
                // carries no tags.
                name = HtmlCompat.fromHtml(it, 0).toString()
            }
            houseData.imageInfo?.also {
                housePicture = URL(it[URL].asString)
            }
            // The presence of locks only gates the call; the list itself comes from getLockArray.
            houseData.locks?.also { _ ->
                this.locks = houseData.getLockArray()
            }
            houseData.users?.also {
                users = User.usersFromJson(it)
            }
        }

        fun fromJson(houseJson: JsonObject) = House().apply {
            id = houseJson[HOUSE_ID]?.asString
            // A missing name becomes an empty string, never null.
            name = HtmlCompat.fromHtml(houseJson[HOUSE_NAME]?.asString
                            ?: "",
                    0).toString()
        }
    }

    /**
     * Returns the user from the house's list with the associated user ID value,
     * or null if the house has no users. Throws if no user matches.
     */
    fun user(userID: String) = users?.first { it.id == userID }

    /**
     * For name "Home" and id "h1" this gives "House[Home::h1]".
     */
    override fun toString(): String {
        return "House[$name::$id]"
    }
}
