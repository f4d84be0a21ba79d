/*
 * Shared helpers for the module: a fixed table from lock position to integer code, and a
 * reflective call that drops the Bluetooth connection.
 */
package com.dorritro.access.talleVoModule

import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.model.supporting.position.LockPosition
import java.lang.reflect.InvocationTargetException

private const val LOCK_STATUS_UPDATED = "lockStatusUpdated"

/**
 * Maps the five positions to 0 through 4. valueOf throws IllegalArgumentException when the enum
 * has no constant named unknown.
 */
internal val LockPositionMap = hashMapOf<LockPosition, Int>(
  LockPosition.valueOf("unknown") to 0,
  LockPosition.Locked to 1,
  LockPosition.Unlocked to 2,
  LockPosition.Locking to 3,
  LockPosition.Unlocking to 4
)

// Invokes the manager's non-public disconnectByDroppingConnection through reflection.
@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun AugustBluetoothManager.disconnectByDroppingConnection() {
    // getDeclaredMethod searches only the runtime class itself, so a method declared on a
    // superclass is not found and NoSuchMethodException is thrown.
    this.javaClass.getDeclaredMethod("disconnectByDroppingConnection").apply {
            isAccessible = true
            invoke(this@disconnectByDroppingConnection)
        }
}
