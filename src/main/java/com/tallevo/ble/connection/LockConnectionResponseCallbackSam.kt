/*
 * Wraps a lambda as an AugustBluetoothConnection.ResponseCallback. The JSON response and any
 * BluetoothException, both possibly null, go straight through.
 */
package com.tallevo.ble.connection

import com.bradalia.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import org.json.JSONObject

internal class LockConnectionResponseCallbackSam(private val function: (JSONObject?, BluetoothException?) -> Unit) :
    AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        function(response, e)
    }
}
