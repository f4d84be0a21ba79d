/*
 * Connects one app listener to the BLE layer: app calls pass straight to Bluetooth, and results
 * come back as EventBus events that this object receives on the main thread and turns into
 * listener callbacks. After a connection, the handlers run a fixed chain: discover the profile,
 * enable notifications on the data transfer characteristic, then request an MTU change.
 * connected() is reported only from the MTU change handler. Scan results pass through an
 * anti-passback list that hides recently recorded readers.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.ParcelUuid
import com.galvavel.leafble.system.Bluetooth
import com.galvavel.leafble.utilities.WlBleResult
import com.galvavel.leafble.utilities.WlReader
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object WlBluetoothController {
    /**
     * The single listener used by every handler; it is null before bind and after unbind, and then
     * every callback is skipped through the safe calls.
     */
    private var listener: WlBluetoothEventListener? = null

    fun bind(context: Context, listener: WlBluetoothEventListener, filterNames: ArrayList<String> = arrayListOf("ETHS")) {
        // bind must be paired with unbind before it is called again, because EventBus rejects a
        // second registration of the same subscriber.
        EventBus.getDefault().register(this)
        this.listener = listener

        val filtersWithName = ArrayList<ScanFilter>()

        // Only one filter is built, matching the credential service UUID, so setup gets a list
        // holding just that filter.
        filtersWithName.add(getEthosFilter())


        Bluetooth.setup(context, filtersWithName)
    }

    fun unbind(context: Context) {
        // The listener is cleared before teardown, so events raised while Bluetooth shuts down
        // reach no callback.
        listener = null
        Bluetooth.teardown(context)
        EventBus.getDefault().unregister(this)
    }

    fun startFinding(): WlStatus {
        return Bluetooth.startScan()
    }

    fun stopFinding(): Unit {
        Bluetooth.stopScan()
    }

    fun connect(context: Context, reader: BluetoothDevice): WlStatus {
        return Bluetooth.connect(context, reader)
    }

    fun disconnect(): Unit {
        Bluetooth.disconnect()
    }

    fun writePacket(packet: ByteArray): WlStatus {
        val charUUID = UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)

        return Bluetooth.writeWithoutResponse(packet, chrcUuid = charUUID)
    }

    /**
     * Records the currently held device, if any, so that scan results for it are hidden for the
     * next TIMEOUT milliseconds.
     */
    fun addToAntiPassback(): Unit {
        val dev = Bluetooth.btDevice

        if(null != dev) {
            AntiPassback.add(dev)
        }
    }

    private object AntiPassback {
        const val TIMEOUT: Long = 6000

        /**
         * Maps a device address to the millisecond time it was added; adding the same address
         * again overwrites the time and restarts the window.
         */
        val devices = HashMap<String, Long>()

        fun add(device: BluetoothDevice) {
            devices[device.address] = System.currentTimeMillis()
        }

        /**
         * A device with no entry is allowed. If an entry was added at 10000 ms, checks at 15000 or
         * exactly 16000 return false. At 16001, 16000 < 16001, so the entry is removed and true is
         * returned.
         */
        fun canConnect(device: BluetoothDevice): Boolean {
            if(devices.containsKey(device.address)) {
                return if(devices[device.address]!!.plus(TIMEOUT) < System.currentTimeMillis()) {
                    devices.remove(device.address)

                    true
                } else {
                    false
                }
            }

            return true
        }
    }

    @Deprecated("No longer filtering by ad name, just service")
    private fun getEthosFilterForName(name: String): ScanFilter {
        return ScanFilter.Builder().setDeviceName(name).setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }

    private fun getEthosFilter(): ScanFilter {
        return ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtAdapterEvent(event: BtAdapterEvent) {
        if(event.isOn) {
            listener?.bleOn()
        } else {
            listener?.bleOff()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtConnectingEvent(event: BtConnectingEvent) {
        listener?.connecting()
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtConnectionEvent(event: BtConnectionEvent) {
        if(event.error) {
            listener?.error()

            return
        }

        if(event.isConnected) {
            val serviceUUID = UUID.fromString(WlReader.BLE_CRED_SERVICE)
            val charUUID = UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)

            // A new connection starts the setup chain by discovering the credential service and
            // data characteristic; if that start fails, error is reported.
            if(Bluetooth.discoverProfile(event.gatt, arrayListOf(serviceUUID),
                    arrayListOf(charUUID)) != WlStatus.OK) {
                listener?.error()
            }
        } else {
            listener?.disconnected()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtMtuChangeEvent(event: BtMtuChangeEvent) {
        if(event.error) {
            listener?.error()

            return
        }

        listener?.connected()
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtServiceDiscoveryEvent(event: BtServiceDiscoveryEvent) {
        if(event.error) {
            listener?.error()

            return
        }

        if(null != event.gatt) {
            val charUUID = UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)
            Bluetooth.enableNotificationsFor(chrcUuid = charUUID, gatt = event.gatt)
        } else {
            listener?.error()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtDescriptorEvent(event: BtDescriptorWriteEvent) {
        if(event.error) {
            listener?.error()

            return
        }

        // This MTU request is the last setup step; connected() is reported only from
        // onBtMtuChangeEvent.
        Bluetooth.requestMtuChange(gatt = event.gatt)
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtNotificationEvent(event: BtNotificationEvent) {
        if(null != event.characteristic) {
            listener?.notification(event.characteristic.value)
        } else {
            listener?.error()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanEvent(event: BtScanResultEvent) {
        // A missing result, or a device still inside its anti-passback window, is reported as
        // closestDevice with all nulls, so the listener still gets a callback.
        if(event.result != null && AntiPassback.canConnect(event.result.first.device)) {
            listener?.closestDevice(event.result.first.device, event.result.second, event.rUid)
        } else {
            listener?.closestDevice(null, null, null)
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatchBtScanEvent(event: BtBatchScanResultsEvent) {
        // Strongest signal first: results with rssi -45 and -80 come out in that order.
        val out = event.allResults.map { WlBleResult(it.first.device, it.second, it.third)  }.sortedByDescending { it.rssi }

        listener?.nearbyDevices(ArrayList(out))
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanningEvent(event: BtScanningEvent) {
        if(event.isScanning) {
            listener?.scanning()
        } else {
            listener?.stopped()
        }
    }
}
