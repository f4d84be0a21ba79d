package com.galvavel.leafble.utilities

import android.bluetooth.BluetoothDevice

/**
 * One reader seen in a scan: rssi is the averaged reading, rUid the reader id from its scan record.
 */
data class WlBleResult(val peripheral: BluetoothDevice, val rssi: Int, val rUid: ByteArray?)
