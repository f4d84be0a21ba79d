/*
 * Pairs an optional BluetoothGatt with an error flag in an immutable value holder.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

data class BtDescriptorWriteEvent(val gatt: BluetoothGatt?, val error: Boolean)
