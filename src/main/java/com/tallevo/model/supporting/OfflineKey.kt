/*
 * Holds a user ID, a key string and an integer slot, all immutable after construction. Instances
 * are built either directly through the constructor or from a JSON object by the companion's
 * fromJson.
 */
package com.tallevo.model.supporting

import org.json.JSONObject

// ----------------------------------------------------------------------------
//
// OfflineKey
//
// ----------------------------------------------------------------------------

class OfflineKey {
    val userID: String
    val key: String
    val slot: Int

    /**
     * Stores the arguments as given, with no validation of slot range or string contents.
     */
    constructor(userID: String, key: String, slot: Int) {
        this.userID = userID
        this.key = key
        this.slot = slot
    }

    // --------------------------------------------------------------------------
    //
    // JSON Parsing Factory
    //
    // --------------------------------------------------------------------------

    companion object Factory {

        /**
         * Instantiate a new OfflineKey from JSONObject
         *
         * @param json to extract fields from
         */
        fun fromJson(json: JSONObject): OfflineKey {
            // getString and getInt throw JSONException if a field is missing or cannot be coerced;
            // the lookup keys are case-sensitive.
            val userID = json.getString("UserID")
            val key = json.getString("key")
            val slot = json.getInt("slot")

            return OfflineKey(userID, key, slot)
        }
    }
}
