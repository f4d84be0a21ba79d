/*
 * Holds one lock record as Gson deserializes it. Users stay a raw JSON object keyed by user id
 * until getUserArray turns them into User models.
 */
package com.tallevo.model.data

import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.model.User
import com.tallevo.model.supporting.entryCode.EntryCodeState
import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal data class LockData(
    val LockID: String?,
    val LockName: String?,
    val SerialNumber: String?,
    val LockStatus: JsonObject?,
    val HouseID: String?,
    val HouseName: String?,
    val macAddress: String?,
    val battery: Float?,
    val OfflineKeys: OfflineKeys,
    val users: JsonObject?,
    val invitations: JsonArray?,
    val ruleHash: Map<String, RuleScheduleData.OtherSchedules>?,
    val pins: Map<EntryCodeState, List<EntryCodeData>>?,
    val doorStateOpenTimeout: Int?
) {
    /**
     * Returns an empty list when users is null. Otherwise it returns one User per key, in the key
     * set's iteration order.
     */
    fun getUserArray(): List<User> {
        val userList = mutableListOf<User>()
        this.users?.let { users ->
            val userIterator = users.keySet().iterator()
            while (userIterator.hasNext()) {
                val userId = userIterator.next()
                // asJsonObject throws an IllegalStateException if a value is not a JSON object.
                val userJson = users.get(userId).asJsonObject
                (User.fromJson(userJson)).also {
                    // The map key overwrites any id that fromJson produced.
                    it.id = userId
                    userList.add(it)
                }
            }
        }

        return userList
    }
}
