/*
 * Pairs an optional BluetoothGatt with an MTU value and an error flag.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

data class BtMtuChangeEvent(val gatt: BluetoothGatt?, val mtu: Int, val error: Boolean)
