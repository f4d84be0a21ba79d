/*
 * Models a user's identity, contact details, role and access rules, and builds users either from a
 * typed UserData record or from a Gson JsonObject. UserType turns a server role string into one of
 * three fixed roles, and each role carries a fixed Permissions array. fromData and fromJson each
 * create a fresh User and copy fields across. usersFromJson walks an object keyed by user id,
 * hands each entry to fromJson, then sets the id from the key. A picture URL that fails to parse
 * is printed and leaves userPicture null.
 */
package com.tallevo.model

import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.UserData
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.tallevo.util.notNull
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import java.net.URL

class User {

    var id: String? = null
    var userType: UserType? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var phone: String? = null
    var userPicture: URL? = null
    var ruleIDs: List<String>? = null
    var rules: List<Rule>? = null
    var entryCode: Credential? = null

    /**
     * The private constructor means only the nested objects can be Permissions, so the set of
     * permissions is closed.
     */
    abstract class Permissions private constructor() {
        object ManageOwners: Permissions()
        object ManageResidents: Permissions()
        object ManageGuests: Permissions()
        object ViewOwnerActivity: Permissions()
        object ViewResidentActivity: Permissions()
        object ManagePinCodes: Permissions()
        object DrainLogs: Permissions()
        object FactoryResetDevices: Permissions()
        object AddDevices: Permissions()
        object OTAFirmwareUpdate: Permissions()
    }

    /**
     * value is the role string used in data, while name is the display label.
     */
    abstract class UserType private constructor(val value: String, val name: String, val permissions: Array<Permissions>) {
        companion object {
            /**
             * Accepts either the data value or the lowercase display name, and anything else,
             * including null, becomes Guest. For example "manager" and "resident" both give
             * Resident, but "Owner" with a capital letter gives Guest.
             */
            fun valueOf(type: String?): UserType {
                return when (type) {
                    Owner.value -> Owner
                    "owner" -> Owner
                    Guest.value -> Guest
                    "guest" -> Guest
                    Resident.value -> Resident
                    "resident" -> Resident
                    else -> Guest
                }
            }
        }

        /**
         * Owner holds all ten permissions. Resident holds eight, lacking ManageOwners and
         * FactoryResetDevices, and Guest holds none.
         */
        object Owner : UserType("superuser", "Owner",
                arrayOf(
                        Permissions.ManageOwners,
                        Permissions.ManageResidents,
                        Permissions.ManageGuests,
                        Permissions.ViewOwnerActivity,
                        Permissions.ViewResidentActivity,
                        Permissions.ManagePinCodes,
                        Permissions.DrainLogs,
                        Permissions.FactoryResetDevices,
                        Permissions.AddDevices,
                        Permissions.OTAFirmwareUpdate
                ))

        object Resident : UserType("manager", "Resident",
                arrayOf(
                        Permissions.ManageResidents,
                        Permissions.ManageGuests,
                        Permissions.ViewOwnerActivity,
                        Permissions.ViewResidentActivity,
                        Permissions.ManagePinCodes,
                        Permissions.DrainLogs,
                        Permissions.AddDevices,
                        Permissions.OTAFirmwareUpdate
                ))

        object Guest : UserType("user", "Guest", arrayOf())
    }

    /**
     * Never actually returns null; a missing part becomes the text "null", so firstName "A" with
     * no lastName gives "A null".
     */
    fun fullName(): String? {
        return "${firstName} ${lastName}"
    }

    fun getBestIdentifier(): String? {
        return getBestIdentifier(true)
    }

    /**
     * id wins over phone, and phone wins over email. Only phone and email get a type prefix, so an
     * id comes back bare. The public overload always asks for the prefix.
     */
    private fun getBestIdentifier(includePrefix: Boolean): String? {
        return when {
            this.id != null -> this.id
            this.phone != null -> if (includePrefix) "phone:" + this.phone else this.phone
            this.email != null -> if (includePrefix) "email:" + this.email else this.email
            else -> null
        }
    }

    /**
     * Compares ids only, so a user with a null id matches any lock user whose id is also null; a
     * lock with no users list gives false.
     */
    fun ownsLock(lock: Lock): Boolean {
        return lock.users?.any { it.id == this.id } ?: false
    }

    fun getUnverifiedUserJson(): JsonObject {
        val obj = JsonObject()
        obj.addProperty("firstName", this.firstName)
        obj.addProperty("lastName", this.lastName)
        obj.addProperty("phone", this.phone)
        return obj
    }

    override fun toString(): String {
        return "User[${fullName()}::${id}]"
    }

    /**
     * Keys used by fromJson and fromData; the casing differs between top-level fields and the
     * image and identifier keys.
     */
    companion object Factory {
        private const val IMAGE_INFO = "imageInfo"
        private const val ORIGINAL = "original"
        private const val URL = "url"
        private const val FIRST_NAME = "FirstName"
        private const val LAST_NAME = "LastName"
        private const val USER_TYPE = "UserType"
        private const val EMAIL = "Email"
        private const val PHONE = "PhoneNo"
        private const val IDENTIFIERS = "identifiers"
        private const val IDENTIFIER_EMAIL = "email"
        private const val IDENTIFIER_PHONE = "phone"
        private const val RULES = "rules"


        fun fromData(userData: UserData): User {
            val user = User()
            user.id = userData.UserID
            user.firstName = userData.FirstName
            user.lastName = userData.LastName
            // Expects imageInfo shaped as {"original":{"url":...}}. Any missing key or malformed
            // URL is caught and printed.
            userData.imageInfo?.let {
                if (it.isJsonObject) {
                    val imageJson = it as JsonObject
                    try {
                        user.userPicture = URL(imageJson[ORIGINAL].asJsonObject[URL].asString)
                    } catch (e: Exception) {
                        println(e.message)
                    }
                }
            }
            // Unknown or missing type strings fall back to Guest through valueOf.
            user.userType = UserType.valueOf(userData.UserType)
            user.email = userData.Email
            user.phone = userData.PhoneNo
            return user
        }


        fun fromJson(userJson: JsonObject): User {
            val user = User()
            // A missing UserType key also yields Guest.
            user.userType = UserType.valueOf(userJson[USER_TYPE]?.asString)
            user.firstName = userJson[FIRST_NAME]?.asString
            user.lastName = userJson[LAST_NAME]?.asString
            if (userJson.notNull(IMAGE_INFO)) {
                try {
                    user.userPicture = URL(userJson[IMAGE_INFO].asJsonObject[ORIGINAL].asJsonObject[URL].asString)
                } catch (e: Exception) {
                    println(e.message)
                }
            }
            user.email = userJson[EMAIL]?.asString
            user.phone = userJson[PHONE]?.asString

            // Identifiers have the form "type:value"
            if (userJson.notNull(IDENTIFIERS)) {
                userJson[IDENTIFIERS].asJsonArray.forEach {
                    // Keeps the text before the first colon as the type and the text after the
                    // last colon as the value, so "phone:555" sets phone to "555". These entries
                    // overwrite PhoneNo and Email, and later entries win.
                    val result = it.asString.split(":")
                    if (result.first() == IDENTIFIER_PHONE) { user.phone = result.last() }
                    if (result.first() == IDENTIFIER_EMAIL) { user.email = result.last() }
                }
            }

            // fromJson always leaves ruleIDs as a list, empty when there are no rules, while
            // fromData leaves it null; rules itself is never filled here.
            user.ruleIDs = arrayListOf()
            userJson[RULES]?.asJsonArray?.forEach {
                (user.ruleIDs as ArrayList<String>).add(it.asString)
            }
            return user
        }

        /**
         * Each key is taken as the user id. The id is set after fromJson because fromJson does not
         * read an id from the entry.
         */
        fun usersFromJson(usersJson: JsonObject): List<User> {
            val users = ArrayList<User>()
            for (id in usersJson.keySet()) {
                val userJson = usersJson[id].asJsonObject
                val user = User.fromJson(userJson)
                user.id = id
                users.add(user)
            }
            return users
        }
    }
}
