/*
 * Gates BLE device finding on three flags, which all start false. Each set call updates one flag
 * and then checks all three again. It calls WlBluetoothController.startFinding only when every
 * flag is true and stopFinding otherwise, even if nothing changed, so repeated calls repeat the
 * start or stop.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

import com.galvavel.leafble.WlBluetoothController

object BtLatch {
    var bleActive = false
    var permissionActive = false
    var serviceActive = false

    val tree = Tree(this)

    // Scanning runs only while all three conditions are met
    fun set(type: BtLatchType, set: Boolean) {
        when (type) {
            BtLatchType.BLE -> bleActive = set
            BtLatchType.PERMISSION -> permissionActive = set
            BtLatchType.SERVICE -> serviceActive = set
        }
        if (bleActive && permissionActive && serviceActive) {
            tree.i("ble latch open")
            WlBluetoothController.startFinding()
        } else {
            tree.i("ble latch closed ble: $bleActive perm: $permissionActive svc: $serviceActive")
            WlBluetoothController.stopFinding()
        }
    }
}
