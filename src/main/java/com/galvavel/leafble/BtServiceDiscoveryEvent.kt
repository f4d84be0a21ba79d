/*
 * Pairs an optional BluetoothGatt with an error flag, compared by value.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

data class BtServiceDiscoveryEvent(val gatt: BluetoothGatt?, val error: Boolean)
