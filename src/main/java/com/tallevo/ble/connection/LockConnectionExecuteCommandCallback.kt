/*
 * Bridges a BLE command reply into a suspended coroutine. The JSON response and any
 * BluetoothException go to LockConnection.bleResponse, and the continuation resumes with whatever
 * AuResult that builds.
 */
package com.tallevo.ble.connection

import com.bradalia.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

internal class LockConnectionExecuteCommandCallback(private val cont: CancellableContinuation<AuResult<*>>) :
    AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        cont.resume(LockConnection.bleResponse(response, e))
    }
}
