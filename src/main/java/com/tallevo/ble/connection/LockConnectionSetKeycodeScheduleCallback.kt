/*
 * Completes a suspended keycode-schedule command from its BLE reply. The continuation always
 * resumes normally, never with an exception. A BluetoothException is logged and returned as an
 * AuResult.Failure holding an AugustInternalOperationException with CMD_KEYCODE_SCHEDULE_FAILED,
 * the exception's text and the exception as cause. On success the possibly null JSON response is
 * wrapped in AuResult.Success.
 */
package com.tallevo.ble.connection

import com.bradalia.ble2.exceptions.BluetoothException
import com.tallevo.Log
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

internal class LockConnectionSetKeycodeScheduleCallback(private val cont: CancellableContinuation<AuResult<*>>) :
    AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        if (e != null) {
            Log.e(LockConnection.TAG, "Error sendSetKeycodeScheduleTwoBytes due to ${e.message}")
            cont.resume(
                AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode.CMD_KEYCODE_SCHEDULE_FAILED,
                        e.toString(), e
                    )
                )
            )
        } else {
            cont.resume(AuResult.Success(response))
        }
    }
}
