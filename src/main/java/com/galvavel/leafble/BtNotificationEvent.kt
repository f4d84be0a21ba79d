/*
 * Wraps a nullable characteristic; equality defers to that characteristic's own equals.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothGattCharacteristic

data class BtNotificationEvent(val characteristic: BluetoothGattCharacteristic?)
