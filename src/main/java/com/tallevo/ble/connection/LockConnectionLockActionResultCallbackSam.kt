/*
 * Adapts a Kotlin lambda to LockActionResult.ResultCallback. The action and result, both possibly
 * null, are passed on unchanged.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.LockAction
import com.tallevo.ble2.LockActionResult

internal class LockConnectionLockActionResultCallbackSam(private val function: (action: LockAction?, result: LockActionResult?) -> Unit) :
    LockActionResult.ResultCallback {
    override fun onLockActionResult(action: LockAction?, result: LockActionResult?) {
        function(action, result)
    }
}
