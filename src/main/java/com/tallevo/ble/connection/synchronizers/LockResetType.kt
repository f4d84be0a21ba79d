/*
 * Two reset kinds, hard and soft, as a sealed type for exhaustive when.
 */
package com.tallevo.ble.connection.synchronizers

sealed class LockResetType {
    object HardReset : LockResetType()
    object SoftReset : LockResetType()
}
