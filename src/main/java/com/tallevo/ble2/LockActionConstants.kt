/*
 * Holds the operation timeouts that LockAction uses, in milliseconds: 12 seconds each.
 */
package com.tallevo.ble2

internal object LockActionConstants {
    const val LOCK_UNLOCK_OPERATION_TIMEOUT_MS = 12_000L
    const val UNLATCH_OPERATION_TIMEOUT_MS = 12_000L
}
