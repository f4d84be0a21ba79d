/*
 * Wraps the Nordic LegacyBleManager for a device that may expose one of several service layouts.
 * Candidate ServiceUUID sets must be given through setUUIDs before service discovery. During
 * discovery, the GATT callback picks the first set whose pairs all resolve, and keeps the matched
 * characteristics in pairs. initialize then wires each characteristic by its service type, sending
 * incoming data to the DataCallback from setDataCallback. read, write and setMtu each queue a
 * one-off request and report to the callback passed with that call.
 */
package com.tallevo.ble2

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.tallevo.ble2.callbacks.DataCallback
import com.tallevo.ble2.callbacks.MtuCallback
import com.tallevo.ble2.callbacks.ReadCallback
import com.tallevo.ble2.callbacks.WriteCallback

import no.nordicsemi.android.ble.BleManagerCallbacks
import no.nordicsemi.android.ble.LegacyBleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback

class AugustBleManagerImpl(context: Context) : LegacyBleManager<BleManagerCallbacks>(context) {

    /**
     * lateinit, so setUUIDs must run before discovery, or isRequiredServiceSupported throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uuids: Array<ServiceUUID>
    /**
     * Assigned only when a candidate set matches, so getServices throws if it is called before a
     * match.
     */
    private lateinit var uuid: ServiceUUID
    /**
     * Holds the characteristics of the matched set, keyed by their pair. Discovery fills it and
     * initialize reads it.
     */
    private val pairs = mutableMapOf<ServiceUUID.ServicePair, BluetoothGattCharacteristic>()
    /**
     * Stored even when no set matched, so read and write still have a GATT to look up services on.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private var dataCallback: DataCallback? = null

    override fun getGattCallback(): BleManagerGattCallback = bleManagerGattCallback

    fun setUUIDs(uuids: Array<ServiceUUID>) {
        this.uuids = uuids
    }

    // Built when asked: BleManager's constructor asks for it once, before this class's fields are set.
    private val bleManagerGattCallback get() = object : BleManagerGattCallback() {

        // Picks the first UUID set whose service pairs all resolve to characteristics on the device
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            uuids.forEach { serviceUUID ->
                pairs.clear()
                try{
                    // first throws NoSuchElementException when a service or characteristic is
                    // absent; the catch below then moves on to the next candidate. Example: with
                    // candidates A (two pairs, the second missing) and B (one pair present), A
                    // throws and B is chosen.
                    serviceUUID.servicePairs.forEach { servicePair ->
                        pairs[servicePair] =
                            gatt.services.first { service -> service.uuid == servicePair.service }.characteristics.first { characteristic -> characteristic.uuid == servicePair.characteristic }
                    }
                    // A candidate with no pairs leaves the map empty and is skipped, not chosen.
                    if(pairs.isNotEmpty()){
                        uuid = serviceUUID
                        bluetoothGatt = gatt
                        return true
                    }
                }catch (e: NoSuchElementException){}
            }
            bluetoothGatt = gatt
            return false
        }

        override fun initialize() {
            super.initialize()
            pairs.forEach { entry ->
                val servicePair = entry.key
                val bluetoothGattCharacteristic = entry.value
                when (servicePair.serviceType) {
                    ServiceUUID.ServiceType.READ -> {
                        // The same handler is registered for both notifications and indications,
                        // so data reaches onReadData by either path. Both kinds are then enabled
                        // as queued requests.
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onReadData(
                                servicePair,
                                data.value
                            )
                        }
                        setNotificationCallback(bluetoothGattCharacteristic).with(callback)
                        setIndicationCallback(bluetoothGattCharacteristic).with(callback)
                        enableNotifications(bluetoothGattCharacteristic).enqueue()
                        enableIndications(bluetoothGattCharacteristic).enqueue()
                    }
                    ServiceUUID.ServiceType.WRITE -> {
                        // Plain writes go without response, while SECURE_WRITE below keeps the
                        // default acknowledged write type.
                        bluetoothGattCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                    ServiceUUID.ServiceType.SECURE_READ -> {
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onSecurityReadData(servicePair, data.value)
                        }
                        setNotificationCallback(bluetoothGattCharacteristic).with(callback)
                        setIndicationCallback(bluetoothGattCharacteristic).with(callback)
                        enableNotifications(bluetoothGattCharacteristic).enqueue()
                        enableIndications(bluetoothGattCharacteristic).enqueue()
                    }
                    ServiceUUID.ServiceType.SECURE_WRITE -> {
                        bluetoothGattCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    ServiceUUID.ServiceType.OTA_COMM -> {
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onOtaComm(servicePair, data.value)
                        }
                        setNotificationCallback(bluetoothGattCharacteristic).with(callback)
                        setIndicationCallback(bluetoothGattCharacteristic).with(callback)
                        enableNotifications(bluetoothGattCharacteristic).enqueue()
                        enableIndications(bluetoothGattCharacteristic).enqueue()
                        // OTA characteristics both receive data through the callback and are
                        // written without response.
                        bluetoothGattCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                    ServiceUUID.ServiceType.OTA_DATA -> {
                        val callback = DataReceivedCallback { _, data ->
                            dataCallback?.onOtaData(servicePair, data.value)
                        }
                        setNotificationCallback(bluetoothGattCharacteristic).with(callback)
                        setIndicationCallback(bluetoothGattCharacteristic).with(callback)
                        enableNotifications(bluetoothGattCharacteristic).enqueue()
                        enableIndications(bluetoothGattCharacteristic).enqueue()
                        bluetoothGattCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    }
                    else -> {}
                }
            }
        }

        override fun onServicesInvalidated() {}
    }

    fun read(servicePair: ServiceUUID.ServicePair, readCallback: ReadCallback){
        // The characteristic is looked up again from the saved GATT rather than from pairs. A
        // missing service makes first throw, while a missing characteristic yields null. The value
        // is passed on as a string read from offset 0.
        readCharacteristic(bluetoothGatt?.services?.first { it.uuid == servicePair.service }?.characteristics?.firstOrNull { it.uuid == servicePair.characteristic }).with { _, data ->
             readCallback.onData(data.getStringValue(0))
        }.enqueue()
    }

    fun write(servicePair: ServiceUUID.ServicePair, txPacket: ByteArray, writeCallback: WriteCallback){
        // Uses the same lookup as read; onSent runs when the library reports that the packet was
        // sent.
        writeCharacteristic(bluetoothGatt?.services?.first { it.uuid == servicePair.service }?.characteristics?.firstOrNull { it.uuid == servicePair.characteristic }, txPacket).with { _, _ ->
            writeCallback.onSent()
        }.enqueue()
    }

    /**
     * Returns the matched candidate set and throws before any set has matched.
     */
    fun getServices() = uuid

    fun setMtu(mtu: Int, mtuCallback: MtuCallback){
        // i is the MTU reported back by the library, which can differ from the value asked for.
        requestMtu(mtu).with { _, i ->
            mtuCallback.onMtu(i)
        }.enqueue()
    }

    /**
     * The data handlers read this field each time data arrives, so replacing it affects all later
     * data, including on characteristics wired earlier.
     */
    fun setDataCallback(dataCallback: DataCallback){
        this.dataCallback = dataCallback
    }

}
