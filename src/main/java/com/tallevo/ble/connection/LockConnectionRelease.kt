/*
 * Releases this connection's lock from the shared Bluetooth manager, passing the connection's own
 * callback.
 */
package com.tallevo.ble.connection

import com.tallevo.August

internal fun LockConnection.releaseLockConnection() {
    August.augustBluetoothManager.releaseConnection(lock.id, callback)
}
