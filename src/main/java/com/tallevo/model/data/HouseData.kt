/*
 * Holds one house's JSON fields as Gson JsonObjects and turns the locks object into a list of Lock
 * values that carry only an ID and a name.
 */
package com.tallevo.model.data

import com.tallevo.model.Lock
import com.google.gson.JsonObject

data class HouseData(
        val HouseID: String?,
        val HouseName: String?,
        val imageInfo: JsonObject?,
        val locks: JsonObject?,
        val users: JsonObject?
) {

    fun getLockArray(): List<Lock> {
        val lockArray = mutableListOf<Lock>()
        // A null locks field yields an empty list, and lock order follows the key order of the
        // JSON object.
        locks?.let {
            for (key in it.keySet()) {
                val jsonLock = it[key].asJsonObject
                val lock = Lock().apply {
                    id = jsonLock["LockID"].asString
                    name = jsonLock["LockName"].asString
                }
                lockArray.add(lock)
            }
        }
        return lockArray
    }
}
