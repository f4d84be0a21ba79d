package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import com.galvavel.leafble.utilities.WlBleResult

/**
 * What WlBluetoothController reports to its one listener, on the main thread.
 */
interface WlBluetoothEventListener {
    fun bleOn()
    fun bleOff()

    /** The strongest reader of the last scan tick, or all nulls when there is none to offer. */
    fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?)

    /** Every reader of the last scan tick, strongest first. */
    fun nearbyDevices(devices: ArrayList<WlBleResult>)

    fun scanning()
    fun stopped()
    fun connecting()

    /** The link is set up (services, notifications, MTU): packets can be written. */
    fun connected()
    fun disconnected()
    fun error()

    /** A packet the reader sent on the data transfer characteristic. */
    fun notification(packet: ByteArray)
    fun readResponse(packet: ByteArray)
    fun rssiRead(rssi: Int)
    fun unsupported()
}
