/*
 * Sends Wi-Fi credentials to the device over the given connection; a success reply is converted
 * with toString into a string result, while any failure is returned unchanged.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult

class InfrastructureConnectionSynchronizer(private val connection: Connection) {

    suspend fun pushWifiCredentials(ssid: String, password: String?): AuResult<String> {
        val result = connection.send(Command.SendWifiCredentials(ssid, password))
        return when (result) {
            is AuResult.Success -> AuResult.Success(result.value.toString())
            is AuResult.Failure<*> -> result
        }
    }
}
