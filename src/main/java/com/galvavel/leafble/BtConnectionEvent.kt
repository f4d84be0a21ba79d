/*
 * Bundles an optional BluetoothGatt with connected and error flags, compared by value.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

data class BtConnectionEvent(val gatt: BluetoothGatt?, val isConnected: Boolean, val error: Boolean)
