/*
 * Turns the manager's get-connection callback into an AuResult for a waiting coroutine. On success
 * it stores the connection as the LockConnection's bleAgent before resuming, so the agent is
 * already set when the awaiting code continues.
 */
package com.tallevo.ble.connection

import com.tallevo.Log
import com.tallevo.ble2.AugustBluetoothAgent
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class LockConnectionGetAgentCallback(
    private val cont: CancellableContinuation<AuResult<AugustBluetoothAgent>>,
    private val lockConnection: LockConnection
) : AugustBluetoothManager.GetConnectionCallback {
    override fun onGetConnectionFinished(
        connection: AugustBluetoothManager.GenericBluetoothConnection?,
        e: AugustBluetoothManager.GetConnectionError?
    ) {
        if (e != null) {
            Log.e("LockConnection", "Failed to get ble connection")
            Log.e("LockConnection", e.name)
            // The error's enum name becomes the exception message, so callers see only that name
            // and not the error object itself.
            cont.resume(AuResult.Failure(Exception(e.name)))
        } else {
            Log.d("LockConnection", "Successfully got ble connection")
            lockConnection.bleAgent = connection as AugustBluetoothAgent
            cont.resume(AuResult.Success(connection))
        }
    }
}
