/*
 * Resumes a coroutine awaiting a status reply with the raw JSON response, which may be null. A
 * BluetoothException instead surfaces in that coroutine as an IllegalStateException whose cause is
 * the original error.
 */
package com.tallevo.ble.connection

import com.bradalia.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class LockConnectionGetStatusCallback(private val cont: CancellableContinuation<JSONObject?>) :
    AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        if (e != null) {
            cont.resumeWithException(IllegalStateException(e))
        } else {
            cont.resume(response)
        }
    }
}
