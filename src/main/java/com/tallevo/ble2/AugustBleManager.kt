/*
 * Declares the contract for controlling a Bluetooth LE lock link: adapter power and state, access
 * to a scanner, connecting to an address with a set of service UUIDs, then reading, writing and
 * setting the MTU on characteristics, with results reported through callbacks.
 */
package com.tallevo.ble2

import com.tallevo.ble.AugustBleScanner
import com.tallevo.ble2.callbacks.ConnectCallback
import com.tallevo.ble2.callbacks.DataCallback
import com.tallevo.ble2.callbacks.MtuCallback
import com.tallevo.ble2.callbacks.ReadCallback
import com.tallevo.ble2.callbacks.WriteCallback

interface AugustBleManager {

    val on: Boolean

    val augustBleScanner: AugustBleScanner

    val state: State

    val services: ServiceUUID

    /**
     * Describes the state of the Bluetooth adapter as the implementation maps it.
     */
    enum class State {
        UNKNOWN,
        CONNECTED,
        DISCONNECTED
    }

    fun connect(bluetoothAddress: String,
                uuids: Array<ServiceUUID>,
                connectCallback: ConnectCallback,
                dataCallback: DataCallback)

    fun disconnect()

    fun enable()

    fun disable()

    fun read(servicePair: ServiceUUID.ServicePair, readCallback: ReadCallback)

    fun write(characteristic: ServiceUUID.ServicePair,
              txPacket: ByteArray,
              writeCallback: WriteCallback)

    fun setMtu(mtu: Int, mtuCallback: MtuCallback)
}
