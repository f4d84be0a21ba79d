/*
 * Opens the lock connection and reports the lock's position. It fetches the BLE agent, records it
 * as bleAgent, and reads the status JSON. It then maps payload.lockState onto a LockPosition,
 * passing any agent failure through unchanged.
 */
package com.tallevo.ble.connection

import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import org.json.JSONObject

internal suspend fun LockConnection.open() : AuResult<LockPosition> {
    val jsonObjectResult : AuResult<JSONObject> =
        when (val agentResult = getAgent()) {
            is AuResult.Success -> {
                bleAgent = agentResult.value
                AuResult.Success(getStatus(agentResult.value))
            }
            is AuResult.Failure<*> -> AuResult.Failure(agentResult.error)
        }

    val test : AuResult<LockPosition> = when (jsonObjectResult) {
        is AuResult.Success -> {
            // getJSONObject and getString throw JSONException when payload or lockState is
            // missing, instead of producing an AuResult.Failure.
            val payLoad = jsonObjectResult.value.getJSONObject("payload")
            val latChString : String = payLoad.getString("lockState")
            AuResult.Success(LockPosition.Companion.valueOf(latChString))
        }
        is AuResult.Failure<*> -> AuResult.Failure(jsonObjectResult.error)
    }
    return test
}
