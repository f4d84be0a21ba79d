/*
 * Names the callback type for the lock's Bluetooth manager; it only extends the Nordic
 * BleManagerCallbacks.
 */
package com.tallevo.ble2

import no.nordicsemi.android.ble.BleManagerCallbacks

interface AugustManagerCallback : BleManagerCallbacks
