/*
 * Implements the manager on Android by combining the system Bluetooth adapter (power and state), a
 * shared scanner and an AugustBleManagerImpl that does the connection and characteristic work.
 * Connecting has two stages: connect() scans for the given address, and the scan result leads to
 * an enqueued connect request on the impl. Link events come back through bleManagerCallbacks,
 * which report to the stored ConnectCallback and clear it on failure or disconnect. One
 * process-wide instance is created by init() and must exist before getInstance() is called.
 */
package com.tallevo.ble2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

import com.tallevo.ble.AugustBleScanner
import com.tallevo.ble.AugustBleScannerV2
import com.tallevo.ble.AugustScanResult
import com.tallevo.ble.OnScanResult
import com.tallevo.ble2.callbacks.ConnectCallback
import com.tallevo.ble2.callbacks.DataCallback
import com.tallevo.ble2.callbacks.MtuCallback
import com.tallevo.ble2.callbacks.ReadCallback
import com.tallevo.ble2.callbacks.WriteCallback

class AugustBleManagerV2 private constructor(context: Context, isNsScanning: Boolean) : AugustBleManager {

    /**
     * Holds the caller's callback for the current connection attempt; it is replaced on each
     * connect() and set to null after a failure or disconnect, so later events are not delivered
     * to it.
     */
    private var connectCallback: ConnectCallback? = null

    private val bluetoothAdapter: BluetoothAdapter?

    private val bluetoothScanner: AugustBleScanner

    private var bluetoothManager: AugustBleManagerImpl

    /**
     * Receives link events from the impl. Only device-ready, error, disconnect and not-supported
     * events reach the caller; the others are ignored.
     */
    private val bleManagerCallbacks: AugustManagerCallback = object : AugustManagerCallback {
        override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {}

        override fun onDeviceReady(device: BluetoothDevice) {
            connectCallback?.connected()
        }

        override fun onBondingRequired(device: BluetoothDevice) {}

        override fun onBonded(device: BluetoothDevice) {}

        override fun onBondingFailed(device: BluetoothDevice) {}

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            if (errorCode == 30) {
                // error code 30 does not end the connection attempt
                return
            }
            connectCallback?.fail()
            connectCallback = null
        }

        override fun onDeviceConnected(device: BluetoothDevice) {}

        override fun onDeviceDisconnecting(device: BluetoothDevice) {}

        override fun onDeviceConnecting(device: BluetoothDevice) {}

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            connectCallback?.disconnected()
            connectCallback = null
        }

        override fun onLinkLossOccurred(device: BluetoothDevice) {}

        override fun onDeviceNotSupported(device: BluetoothDevice) {
            connectCallback?.fail()
            connectCallback = null
        }
    }

    init {
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager?.adapter
        bluetoothScanner = AugustBleScannerV2.getInstance(context, isNsScanning)
        this.bluetoothManager = AugustBleManagerImpl(context)
    }

    override val on: Boolean
        get() {
            return this.bluetoothAdapter?.isEnabled ?: false
        }

    override val state: AugustBleManager.State
        get() {
            return when (bluetoothAdapter?.state) {
                // A null adapter makes the subject null, which falls to UNKNOWN. The turning-on
                // and turning-off states are grouped with on and off.
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON -> AugustBleManager.State.CONNECTED
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> AugustBleManager.State.DISCONNECTED
                else -> AugustBleManager.State.UNKNOWN
            }
        }

    override val augustBleScanner: AugustBleScanner
        get() {
            return bluetoothScanner
        }

    override fun connect(bluetoothAddress: String,
                         uuids: Array<ServiceUUID>,
                         connectionCallback: ConnectCallback,
                         dataCallback: DataCallback) {
        // The callbacks, UUIDs and data callback are set on the impl, and the connect callback is
        // stored, before scanning starts, because the scan listener can call connect or fail as
        // soon as the scanner reports.
        bluetoothManager.setGattCallbacks(bleManagerCallbacks)
        bluetoothManager.setUUIDs(uuids)
        bluetoothManager.setDataCallback(dataCallback)
        this@AugustBleManagerV2.connectCallback = connectionCallback

        val scanListener = object : OnScanResult {
            override fun onScanResult(scanResult: AugustScanResult?) {
                // Each listener branch stops the scan first, so only the first outcome leads to a
                // connect or a failure.
                bluetoothScanner.stopScan(this)
                if (scanResult != null) {
                    // The argument is a BluetoothDevice, so this resolves to the private connect
                    // overload below, not to the interface method.
                    connect(scanResult.device)
                } else {
                    connectCallback?.fail()
                }
            }

            override fun onScanFailed(code: Int) {
                bluetoothScanner.stopScan(this)
                connectCallback?.fail()
            }

            override fun onScanTimeout() {
                bluetoothScanner.stopScan(this)
                connectCallback?.fail()
            }

        }
        bluetoothScanner.startScan(bluetoothAddress, scanListener)
    }

    private fun connect(bluetoothDevice: BluetoothDevice) {
        // Builds a connect request with one retry and auto-connect off, then enqueues it. The
        // result arrives through bleManagerCallbacks, not here.
        bluetoothManager.connect(bluetoothDevice).retry(1).useAutoConnect(false).enqueue()
    }

    override fun disconnect() {
        // The disconnect is enqueued, and its outcome reaches the caller through
        // onDeviceDisconnected.
        bluetoothManager.disconnect().enqueue()
    }

    override fun enable() {
        bluetoothAdapter?.enable()
    }

    override fun disable() {
        bluetoothAdapter?.disable()
    }

    override fun read(servicePair: ServiceUUID.ServicePair, readCallback: ReadCallback) {
        bluetoothManager.read(servicePair, readCallback)
    }

    override fun write(characteristic: ServiceUUID.ServicePair,
                       txPacket: ByteArray,
                       writeCallback: WriteCallback) {
        bluetoothManager.write(characteristic, txPacket, writeCallback)
    }

    override val services: ServiceUUID
        get() {
            return bluetoothManager.getServices()
        }

    override fun setMtu(mtu: Int, mtuCallback: MtuCallback) {
        bluetoothManager.setMtu(mtu, mtuCallback)
    }

    companion object {
        /**
         * Holds the single instance. It stays null until init() runs.
         */
        private var instance: AugustBleManagerV2? = null

        /**
         * Each call replaces any earlier instance. The application context is stored, so the
         * singleton does not keep a caller's Activity alive.
         */
        fun init(context: Context, isNsScanning: Boolean) {
            instance = AugustBleManagerV2(context.applicationContext, isNsScanning)
        }

        /**
         * Throws IllegalStateException if init() has not been called.
         */
        fun getInstance(): AugustBleManager {
            return instance
                    ?: throw IllegalStateException("call init() before try to get instance")
        }
    }
}
