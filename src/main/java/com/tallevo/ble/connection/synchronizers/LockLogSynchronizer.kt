/*
 * Copies stored lock events from the lock to the server: it reads the event count, checks outbound
 * network access, then fetches events one by one and posts each payload to the remote repository.
 * An early failure ends the upload without error.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult
import com.tallevo.util.network.AugustNetworkManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

class LockLogSynchronizer(private val lockConnection: Connection) {

    private val mGson: Gson = Gson()

    private companion object {
        private val TAG = LockLogSynchronizer::class.java.simpleName
    }

    suspend fun uploadLockEvents() {
        var result = lockConnection.send(Command.GetNumLockEvents)
        if (result !is AuResult.Success) {
            return
        }
        val numLockEvents = result.value as Int
        Log.d("LockConnection", "uploadLockEvents:numLockEvents:$numLockEvents")

        val context = August.applicationContext!!
        val networkManager = AugustNetworkManager(context)
        val networkDetails = networkManager.getActiveNetworkDetails()

        if (!networkDetails.canAcceptOutboundTraffic) {
            Log.w(TAG, "Cannot reach the server, cannot upload logs")
            return
        }

        // A count of zero gives an empty range, so nothing is fetched.
        for (i in 1..numLockEvents) {
            Log.d("uploadLockEvents", "uploadLockEvents:sending:$i")
            result = lockConnection.send(Command.GetLockEvent)
            // A failed fetch skips that event, but the loop still runs the full count.
            if (result is AuResult.Success) {
                val eventJson = result.value as JSONObject
                Log.d("uploadLockEvents", "uploadLockEvents:payload:$eventJson")
                val payload = eventJson.getJSONObject("payload")

                // The org.json payload is re-parsed from its text into a Gson JsonObject for
                // posting.
                val gsonPayload = mGson.fromJson(payload.toString(), JsonObject::class.java)
                August.remoteRepo.postLockEventData(lockConnection.lock.id!!, gsonPayload)
            }
        }
    }
}
