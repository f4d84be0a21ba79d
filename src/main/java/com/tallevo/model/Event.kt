/*
 * Builds Event objects either from a raw Gson JsonObject or from an EventData record, copying the
 * same id, timestamp, action, device, user and title fields. Both factories hand the nested user
 * JSON to one private helper that makes a User. That helper turns the thumbnail string into a URL,
 * so either factory can throw MalformedURLException.
 */
package com.tallevo.model

import com.tallevo.model.data.EventData
import com.tallevo.util.notNull
import com.google.gson.JsonObject
import java.net.MalformedURLException
import java.net.URL

class Event {

    var id: String? = null
    var timestamp: Long? = null
    var action: String? = null

    var deviceID: String? = null
    var deviceType: String? = null

    /**
     * Stays null unless the source carries a user object.
     */
    var user: User? = null
    var title: String? = null

    companion object Factory {

        private const val ID = "id"
        private const val TIMESTAMP = "timestamp"
        private const val ACTION = "action"

        private const val DEVICE_ID = "deviceID"
        private const val DEVICE_TYPE = "deviceType"

        private const val USER = "user"
        private const val USER_ID = "userID"
        private const val FIRST_NAME = "firstname"
        private const val LAST_NAME = "lastname"
        private const val THUMBNAIL = "thumbnail"
        private const val TITLE = "title"

        @Throws(MalformedURLException::class)
        fun fromJson(eventJson: JsonObject): Event = Event().apply {

            // Event meta data.
            id = eventJson[ID]?.asString
            // The safe call covers only a missing key, and a value that is not numeric makes
            // asLong throw.
            timestamp = eventJson[TIMESTAMP]?.asLong
            action = eventJson[ACTION]?.asString

            // Device meta data.
            deviceID = eventJson[DEVICE_ID]?.asString
            deviceType = eventJson[DEVICE_TYPE]?.asString

            // User meta data.
            if (eventJson.notNull(USER)) {
                // The user is parsed only when the notNull check on the user key passes.
                user = userFromEventJson(eventJson[USER].asJsonObject)
            }

            title = eventJson[TITLE]?.asString
        }

        @Throws(MalformedURLException::class)
        fun fromData(eventData: EventData): Event = Event().apply {

            id = eventData.id
            timestamp = eventData.timestamp
            action = eventData.action

            deviceID = eventData.deviceID
            deviceType = eventData.deviceType

            user = if (eventData.user != null) {
                // EventData keeps the user as raw JSON, so both factories parse users the same
                // way.
                userFromEventJson(eventData.user)
            } else {
                null
            }

            title = eventData.title
        }

        @Throws(MalformedURLException::class)
        private fun userFromEventJson(json: JsonObject): User = User().apply {
            id = json[USER_ID]?.asString
            firstName = json[FIRST_NAME]?.asString
            lastName = json[LAST_NAME]?.asString

            if (json.notNull(THUMBNAIL)) {
                // A thumbnail that is not an absolute URL throws MalformedURLException out of
                // either factory.
                userPicture = URL(json[THUMBNAIL]?.asString)
            }
        }
    }
}
