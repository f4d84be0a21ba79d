/*
 * Wraps Android's Bluetooth LE APIs in a singleton that scans for devices, tracks the ones nearby,
 * connects to one GATT server and then runs reads, writes, notifications, MTU and RSSI requests on
 * it. Each asynchronous platform callback becomes an EventBus post, and the object also subscribes
 * to some of its own posts. BtScanCallback posts each ScanResult, onScanResult feeds it to
 * BtScanTracker, and a 300 ms timer posts the closest device and the full list; every one of those
 * ticks moves the periodic scan restart forward. setup must run first and teardown undoes it.
 * discoverProfile must precede service discovery, or no characteristics are cached for later
 * reads, writes and notifications.
 */
package com.galvavel.leafble.system

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.galvavel.leafble.BtAdapterEvent
import com.galvavel.leafble.BtBatchScanResultsEvent
import com.galvavel.leafble.BtConnectingEvent
import com.galvavel.leafble.BtConnectionEvent
import com.galvavel.leafble.BtDescriptorWriteEvent
import com.galvavel.leafble.BtMtuChangeEvent
import com.galvavel.leafble.BtNotificationEvent
import com.galvavel.leafble.BtReadEvent
import com.galvavel.leafble.BtRssiReadEvent
import com.galvavel.leafble.BtScanResultEvent
import com.galvavel.leafble.BtScanningEvent
import com.galvavel.leafble.BtServiceDiscoveryEvent
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.utilities.TayQ

import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.fixedRateTimer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Bluetooth facade
 *  - Provides high level methods to interact with Bluetooth Service
 */

object Bluetooth {
    /**
     * Default MTU for requestMtuChange; the size actually granted comes back through onMtuChanged.
     */
    val MAX_MTU = 420
    private val SCAN_REFRESH_MATCH: Int
        get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 33 else 3
    /**
     * Counts BtScanResultEvent ticks since the last scan restart; only refreshScanIfNeeded changes
     * it.
     */
    private var scanRefreshCounter = 0
    private val DEFAULT_SCAN_SETTINGS = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    /**
     * Passed to every startScan; setup replaces it and teardown restores the low-latency default.
     */
    var scanSettings: ScanSettings = DEFAULT_SCAN_SETTINGS

    var btAdapter: BluetoothAdapter? = null
    var btLeScanner: BluetoothLeScanner? = null
    var btDevice: BluetoothDevice? = null
    var btGatt: BluetoothGatt? = null
    /**
     * Passed unchanged to startScan; setup sets it and teardown nulls it.
     */
    var filterList: ArrayList<ScanFilter>? = null

    /**
     * Filled only by onServicesDiscovered; requestRead, writeWithoutResponse and
     * enableNotificationsFor fail for any UUID missing here.
     */
    private val btGattCharacteristics = HashMap<UUID, BluetoothGattCharacteristic>()
    private var serviceList = ArrayList<UUID>()
    private var characteristicList = ArrayList<UUID>()

    /**
     * Set by startScan and cleared by stopScan or clear, so a second startScan fails while a scan
     * runs.
     */
    private val fIsScanning = AtomicBoolean(false)
    /**
     * Set by connect and cleared only by clearDevice or clear, which makes connect fail while an
     * attempt or a connection is live.
     */
    private val fTransactionPending = AtomicBoolean(false)

    /**
     *  State record for BT adapter
     */
    private object BtAdapterState : BroadcastReceiver() {
        fun register(context: Context) {
            val ifl = IntentFilter()
            ifl.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            // The receiver object itself is registered, so teardown's
            // unregisterReceiver(BtAdapterState) matches it.
            context.registerReceiver(BtAdapterState, ifl)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // The STATE_OFF default treats an intent without the extra as adapter off;
                    // turning-on and turning-off states match no branch and are ignored.
                    val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                    when {
                        state == null -> {}
                        state == BluetoothAdapter.STATE_ON -> {
                            // clear() nulled the adapter and scanner when the adapter went off, so
                            // they are fetched again here; populate posts its own BtAdapterEvent
                            // as well.
                            populate(context!!)
                            EventBus.getDefault().post(BtAdapterEvent(true))
                        }
                        state == BluetoothAdapter.STATE_OFF -> {
                            clear()
                            EventBus.getDefault().post(BtAdapterEvent(false))
                        }
                    }
                }
            }
        }
    }

    /**
     *  ScanCallback routes all scan results to the event bus
     */
    private object BtScanCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // The raw result goes on the bus, where this object's onScanResult subscriber picks it
            // up.
            EventBus.getDefault().post(result)
        }
    }

    /**
     * Gatt Callback forwards GATT events to the event bus.
     */
    private object BtGattCallback : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The third argument is a failure flag, true whenever status is not
                    // GATT_SUCCESS.
                    EventBus.getDefault().post(BtConnectionEvent(gatt, true, status != BluetoothGatt.GATT_SUCCESS))
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Connection state is cleared before the post, so subscribers reacting to the
                    // disconnect find btGatt null and fTransactionPending false and can call
                    // connect again.
                    clearDevice()
                    EventBus.getDefault().post(BtConnectionEvent(gatt,false, status != BluetoothGatt.GATT_SUCCESS))
                }

            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // After MTU negotiation finishes, low-power connection priority is requested before
            // the new MTU is announced.
            gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
            EventBus.getDefault().post(BtMtuChangeEvent(gatt, mtu, status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            gatt?.let {
                // A characteristic is cached only if its service UUID is in serviceList and its
                // own UUID is in characteristicList; if two services hold the same characteristic
                // UUID, the later one overwrites the earlier.
                for(svc in it.services) {
                    if (serviceList.contains(svc.uuid)) {
                        for (chr in svc.characteristics) {
                            if (characteristicList.contains(chr.uuid)) {
                                btGattCharacteristics[chr.uuid] = chr
                            }
                        }
                    }
                }
            }
            EventBus.getDefault().post(BtServiceDiscoveryEvent(gatt, status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            EventBus.getDefault().post(BtDescriptorWriteEvent(gatt, status != BluetoothGatt.GATT_SUCCESS))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            EventBus.getDefault().post(BtNotificationEvent(characteristic))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            // Only the characteristic is forwarded; the read status is dropped.
            EventBus.getDefault().post(BtReadEvent(characteristic))
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            EventBus.getDefault().post(BtRssiReadEvent(rssi))
        }

    }

    /**
     * Keeps the latest sighting of each device address with its timestamp and recent RSSI
     * readings; a timer expires stale entries and posts the strongest device along with the whole
     * list.
     */
    internal object BtScanTracker {
        /**
         * Timer period and the staleness limit, both in milliseconds.
         */
        private const val PERIOD: Long = 300
        private const val EXPIRATION: Long = 1000
        private var timer: Timer? = null

        // create state map of discovered BLE devices
        val results = ConcurrentHashMap<String, Pair<ScanResult, Long>>()
        /**
         * One TayQ per address, built with 2; getDistance averages only once size() reaches 2.
         */
        val distances = ConcurrentHashMap<String, TayQ<Int>>()

        fun add(result: ScanResult) {
            results[result.device.address] = Pair(result, System.currentTimeMillis())

            if (!distances.containsKey(result.device.address)) {
                distances[result.device.address] = TayQ(2)
            }

            // Readings weaker than -100 are clamped, so an RSSI of -105 is stored as -100.
            if (result.rssi < -100) {
                distances.getOrPut(result.device.address) { TayQ(2) }.push(-100)
            } else {
                distances.getOrPut(result.device.address) { TayQ(2) }.push(result.rssi)
            }

        }

        fun run() {
            // Each call starts a new fixed-rate timer; stop() cancels it, and stopScan calls
            // stop() before any restart.
            timer = fixedRateTimer(period = PERIOD, action = {
                cleanOut()
                getClosest()
            })
        }

        internal fun cleanOut() {
            val now = System.currentTimeMillis()
            for (key in results.keys) {
                val item = results[key]!!
                // An entry last seen at t=5000 is dropped on the first tick after t=6000, together
                // with its readings.
                if (item.second + EXPIRATION < now) {
                    results.remove(key)
                    distances.remove(key)
                }
            }
        }

        internal fun getClosest() {
            val resultList = ArrayList<Triple<ScanResult, Int, ByteArray?>>()
            var closest: Triple<ScanResult, Int, ByteArray?>? = null

            for (key in results.keys) {
                val scanResult = Triple(results[key]!!.first, getDistance(key), extractReaderUid(results[key]!!.first))
                // The strongest average wins, so -65 beats -80, and strict > keeps the first of
                // equal values; a device with fewer than two readings scores -120, which loses to
                // any averaged device because readings are clamped to at least -100.
                if (closest == null || scanResult.second > closest.second) {
                    closest = scanResult
                }
                resultList.add(scanResult)
            }

            // if closest hasn't been set, send an empty event
            if (closest == null) {
                // An empty event still goes out when nothing is tracked, so subscribers get a tick
                // every period and the scan-restart counter keeps advancing.
                EventBus.getDefault().post(BtScanResultEvent(null, null))
            } else {
                EventBus.getDefault().post(BtScanResultEvent(Pair(closest.first, closest.second), closest.third))
            }

            // send entire results list
            EventBus.getDefault().post(BtBatchScanResultsEvent(resultList))

        }

        private fun extractReaderUid(result: ScanResult): ByteArray? {
            var readerUid: ByteArray? = null
            // extract uid from scan data
            if (result.scanRecord != null) {
                // 58-10..65-10 is the inclusive index range 48..55, so eight bytes of the raw scan
                // record.
                readerUid = result.scanRecord!!.bytes.slice(58-10..65-10).toByteArray()
            }
            return readerUid
        }

        private fun getDistance(addr: String): Int {
            return try {
                // The two readings are averaged and truncated toward zero, so -60 and -71 give
                // -65.5 and then -65; a missing queue or fewer readings gives -120.
                if (distances[addr]!!.size() == 2) {
                    ((distances[addr]!!.items[0] + distances[addr]!!.items[1]) / 2.0).toInt()
                } else -120

            } catch (e: Exception) {
                -120
            }
        }

        /**
         * Does nothing when no timer is running.
         */
        fun stop() {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        }
    }

    /**
     * The object registers on the bus first so its subscribers receive scan results; populate then
     * fetches the adapter and posts its state, and the receiver tracks later on/off changes.
     */
    fun setup(context: Context, filterList: ArrayList<ScanFilter>? = null, scanSettings: ScanSettings = DEFAULT_SCAN_SETTINGS) {
        EventBus.getDefault().register(this)
        this.filterList = filterList
        this.scanSettings = scanSettings
        this.populate(context)
        BtAdapterState.register(context)
    }

    /**
     * Reverses setup: clear stops scanning and closes GATT before the receiver and bus
     * subscriptions are removed.
     */
    fun teardown(context: Context) {
        this.filterList = null
        this.scanSettings = DEFAULT_SCAN_SETTINGS
        this.clear()
        context.unregisterReceiver(BtAdapterState)
        EventBus.getDefault().unregister(this)
    }

    fun clear() {
        BtScanTracker.stop()
        // stopScan is attempted only while the adapter is enabled.
        if (this.btAdapter?.isEnabled == true) this.btLeScanner?.stopScan(BtScanCallback)
        this.btGatt?.close()
        this.btAdapter = null
        this.btLeScanner = null
        this.btDevice = null
        this.btGatt = null
        BtScanTracker.results.clear()
        BtScanTracker.distances.clear()
        this.btGattCharacteristics.clear()
        this.serviceList.clear()
        this.characteristicList.clear()
        this.fTransactionPending.set(false)
        this.fIsScanning.set(false)
    }

    /**
     * Drops only the connection state; the adapter, scanner, scan flag and tracker are left as
     * they are.
     */
    fun clearDevice() {
        this.btGatt?.close()
        this.btDevice = null
        this.btGatt = null
        this.btGattCharacteristics.clear()
        this.serviceList.clear()
        this.characteristicList.clear()
        this.fTransactionPending.set(false)
    }

    fun connect(context: Context, device: BluetoothDevice): WlStatus {
        if (fTransactionPending.get()) return WlStatus.FAILED

        return if (btDevice == null && btGatt == null) {
            fTransactionPending.set(true)
            // Scanning, including the tracker timer, stops before the connection attempt.
            this.stopScan()
            EventBus.getDefault().post(BtConnectingEvent())
            btDevice = device

            // Below M the three-argument overload is used; from M onward LE transport is requested
            // explicitly, and the result arrives in onConnectionStateChange.
            btGatt = when {
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ->
                    btDevice!!.connectGatt(context, false, BtGattCallback)
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ->
                    btDevice!!.connectGatt(context, false, BtGattCallback, BluetoothDevice.TRANSPORT_LE)
                else ->
                    btDevice!!.connectGatt(context, false, BtGattCallback, BluetoothDevice.TRANSPORT_LE)
            }

            WlStatus.OK
        } else {
            // A leftover device or gatt with no pending transaction is cleared and FAILED
            // returned, so the next call can succeed.
            clearDevice()
            WlStatus.FAILED
        }
    }

    fun disconnect() {
        // Only requests the disconnect; state is cleared when the STATE_DISCONNECTED callback
        // arrives.
        this.btGatt?.disconnect()
    }

    fun startScan(): WlStatus {
        if (fIsScanning.get()) return WlStatus.FAILED

        // With no scanner (adapter off or setup not yet run) this fails without setting the
        // scanning flag.
        return if (btLeScanner != null) {
            fIsScanning.set(true)
            btLeScanner?.startScan(filterList,  scanSettings, BtScanCallback)
            BtScanTracker.run()
            EventBus.getDefault().post(BtScanningEvent(true))
            WlStatus.OK
        } else WlStatus.FAILED
    }

    fun stopScan() {
        // BtScanningEvent(false) is posted even when no scan was running.
        fIsScanning.set(false)
        EventBus.getDefault().post(BtScanningEvent(false))
        BtScanTracker.stop()
        btLeScanner?.stopScan(BtScanCallback)
    }

    fun discoverProfile(gatt: BluetoothGatt?,
                        svcList: ArrayList<UUID>,
                        chrcList: ArrayList<UUID>): WlStatus {
        // The lists are replaced by copies rather than merged, so later changes by the caller
        // don't affect filtering in onServicesDiscovered.
        serviceList = ArrayList(svcList)
        characteristicList = ArrayList(chrcList)

        // An explicit gatt is preferred over the stored btGatt; OK only means the request was
        // issued, and the outcome comes as BtServiceDiscoveryEvent.
        if (gatt != null) {
            gatt.discoverServices()
            return WlStatus.OK
        }
        return if (btGatt != null) {
            btGatt!!.discoverServices()
            WlStatus.OK
        } else {
            WlStatus.FAILED
        }
    }

    fun enableNotificationsFor(chrcUuid: UUID, gatt: BluetoothGatt) : WlStatus {
        btGattCharacteristics[chrcUuid]?.let {
            gatt.setCharacteristicNotification(it, true)
            // Notifications are enabled locally, then this descriptor is written with
            // ENABLE_NOTIFICATION_VALUE to turn them on at the peer; completion arrives as
            // BtDescriptorWriteEvent.
            val descriptor = it.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
            return WlStatus.OK
        }

        return WlStatus.FAILED
    }

    fun writeWithoutResponse(packet: ByteArray, chrcUuid: UUID) : WlStatus {
        if (btGatt != null) {
            btGattCharacteristics[chrcUuid]?.let {
                // The packet is set on the cached characteristic object and written through
                // btGatt; the write isn't awaited.
                it.value = packet
                btGatt!!.writeCharacteristic(it)
                return WlStatus.OK
            }
        }

        return WlStatus.FAILED
    }

    fun requestMtuChange(gatt: BluetoothGatt?, mtu: Int = MAX_MTU) : WlStatus {
        if (gatt != null) {
            // As with discoverProfile, an explicit gatt is preferred and the granted MTU arrives
            // as BtMtuChangeEvent.
            gatt.requestMtu(mtu)
            return WlStatus.OK
        }

        return if (btGatt != null) {
            btGatt!!.requestMtu(mtu)
            WlStatus.OK
        } else {
            WlStatus.FAILED
        }
    }

    fun requestRead(chrcUuid: UUID) : WlStatus {
        if (btGatt != null) {
            btGattCharacteristics[chrcUuid]?.let {
                // The value arrives later in onCharacteristicRead as BtReadEvent.
                btGatt!!.readCharacteristic(it)
                return WlStatus.OK
            }
        }

        return WlStatus.FAILED
    }

    fun requestRssi() : WlStatus {
        return if (btGatt != null) {
            // The reading arrives later as BtRssiReadEvent.
            btGatt!!.readRemoteRssi()
            WlStatus.OK
        } else {
            WlStatus.FAILED
        }
    }

    /* Helper Methods */

    private fun populate(context: Context) {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.btAdapter = manager.adapter

        // The adapter's presence and enabled state are announced immediately; the scanner stays
        // null when there is no adapter.
        if (this.btAdapter != null && this.btAdapter!!.isEnabled) {
            EventBus.getDefault().post(BtAdapterEvent(true))
        } else {
            EventBus.getDefault().post(BtAdapterEvent(false))
        }

        this.btLeScanner = this.btAdapter?.bluetoothLeScanner
    }

    private fun refreshScanIfNeeded() {
        // Runs once per BtScanResultEvent: with SCAN_REFRESH_MATCH at 33 the 34th tick restarts
        // the scan (34 × 300 ms ≈ 10.2 s), and with 3 every 4th tick does (≈ 1.2 s).
        if (scanRefreshCounter < SCAN_REFRESH_MATCH) {
            scanRefreshCounter++
        } else {
            scanRefreshCounter = 0
            stopScan()
            startScan()
        }
    }

    /* Event Bus Subscriptions */

    @Subscribe
    fun onScanResult(result: ScanResult) {
        // Only negative RSSI readings are tracked.
        if (result.rssi < 0) BtScanTracker.add(result)
    }

    /**
     * Events are posted from the tracker's timer thread, but the restart runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanTrackerEvent(event: BtScanResultEvent) {
        refreshScanIfNeeded()
    }
}
