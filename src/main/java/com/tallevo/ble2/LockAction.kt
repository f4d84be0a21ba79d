/*
 * Lists the lock operations, each carrying its own timeout in milliseconds taken from
 * LockActionConstants.
 */
package com.tallevo.ble2

enum class LockAction(val lockOperationTimeoutMs: Long) {
    LOCK(LockActionConstants.LOCK_UNLOCK_OPERATION_TIMEOUT_MS),
    UNLOCK(LockActionConstants.LOCK_UNLOCK_OPERATION_TIMEOUT_MS),
    UNLATCH(LockActionConstants.UNLATCH_OPERATION_TIMEOUT_MS)
}
