/*
 * Bridges a Bluetooth beacon SDK's central manager to React Native so the JS side can find one
 * beacon by MAC address, connect to it, and either read its iBeacon frames or write a new iBeacon
 * frame into a slot. config must run first: it gets the manager, registers the Bluetooth-state and
 * connection-status listeners and starts the service. startScan records the action and target MAC,
 * arms a 15-second timeout and installs a scan callback that connects when the MAC matches. The
 * shared connection listener forwards each status as an event and, on COMPLETED, branches on
 * action to emit frame data or write the slot. configBeacon reuses the peripheral kept from the
 * last matched scan.
 */
package com.dorritro.access.beaconPlusModule

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.dorritro.access.BuildConfig
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.melrelix.beaconplus.sdk.MTCentralManager
import com.melrelix.beaconplus.sdk.MTPeripheral
import com.melrelix.beaconplus.sdk.enums.BluetoothState
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus
import com.melrelix.beaconplus.sdk.enums.FrameType
import com.melrelix.beaconplus.sdk.exception.MTException
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame
import com.melrelix.beaconplus.sdk.frames.MinewFrame
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener

/**
 * The connection-status event carries plain strings, while the details and config events carry
 * maps.
 */
const val BEACON_DETAILS_RECEIVED = "beaconDetailsReceived"
const val BEACON_CONFIG_STATUS_UPDATED = "beaconConfigStatusUpdated"
const val BEACON_CONNECTION_STATUS_UPDATED = "beaconConnectionStatusUpdated"

class BeaconPlusSdkModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Built once in setUpStatusListener and passed to both connect calls, so the scan path and
     * configBeacon share the same status handling.
     */
    private lateinit var connectionStatusListener: ConnectionStatueListener
    /**
     * Assigned only in config, and every other React method reads it, so calling them before
     * config throws UninitializedPropertyAccessException.
     */
    private lateinit var mMtCentralManager: MTCentralManager
    /**
     * Set by startScan, compared against scan results, and copied into each emitted beacon map.
     */
    private lateinit var beaconMacAddress: String
    private lateinit var slot: ReadableMap
    /**
     * Set only when a scan result's MAC matches. Later connects, disconnects and frame reads all
     * use it.
     */
    private lateinit var peripheral: MTPeripheral
    /**
     * Holds only the latest timeout so that a new scan or stopScan can cancel it.
     */
    private var scanTimer: CountDownTimer? = null
    /**
     * Either "CONNECT_TO_BEACON" or "CONFIG_BEACON", and it selects what COMPLETED does. The most
     * recent startScan or configBeacon call decides it.
     */
    private var action: String? = null

    override fun getName(): String {
        return "BeaconPlusSdk"
    }

    /**
     * Reports the current state once and then each later change, mapping the enum to one of four
     * strings for e. A null or any other state falls through to "BluetoothStateIsNull".
     */
    private fun setupBluetooth() {
        val bluetoothState = mMtCentralManager.getBluetoothState(reactApplicationContext)
        when (bluetoothState) {
            BluetoothState.BluetoothStateNotSupported -> e("BluetoothStateNotSupported")
            BluetoothState.BluetoothStatePowerOff -> e("BluetoothStatePowerOff")
            BluetoothState.BluetoothStatePowerOn -> e("BluetoothStatePowerOn")
            else -> e("BluetoothStateIsNull")
        }

        mMtCentralManager.setBluetoothChangedListener { changedState: BluetoothState? ->
            when (changedState) {
                BluetoothState.BluetoothStateNotSupported -> e("BluetoothStateNotSupported")
                BluetoothState.BluetoothStatePowerOff -> e("BluetoothStatePowerOff")
                BluetoothState.BluetoothStatePowerOn -> e("BluetoothStatePowerOn")
                else -> e("BluetoothStateIsNull")
            }
        }
    }

    private fun setUpListeners(){
        setUpStatusListener()
    }

    /**
     * Arms a 15000 ms timer ticking every 1000 ms, then installs the scan callback. For example,
     * if no advertised MAC equals beaconMacAddress within 15 s, the scan stops and JS receives
     * PERIPHERALNOTFOUND.
     */
    private fun setUpMTCentralManagerListener() {
        val countDownTimer = object : CountDownTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
           // No need for this
            }
            override fun onFinish() {
                stopScan()
                reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "PERIPHERALNOTFOUND")
            }
        }
        // Cancelling the earlier timer first keeps a previous scan's timeout from firing during
        // this one.
        scanTimer?.cancel()
        scanTimer = countDownTimer
        countDownTimer.start()
        // Each batch of results is walked in full. On a match the peripheral is stored, scanning
        // and the timer are stopped, and only then is connect called, so the timeout cannot report
        // not-found after a match.
        mMtCentralManager.setMTCentralManagerListener { allPeripherals: List<MTPeripheral?>? ->
            for (peripheral in allPeripherals!!) {
                val mMTFrameHandler = peripheral!!.mMTFrameHandler
                val mac = mMTFrameHandler.mac
                // Exact string equality, so the MAC passed from JS must have the same format and
                // case that the frame handler reports.
                if(mac == beaconMacAddress){
                   this.peripheral = peripheral
                    stopScan()
                    countDownTimer.cancel()
                    mMtCentralManager.connect(peripheral,connectionStatusListener)
                }
            }
        }
    }

   /**
    * Keeps only iBeacon frames. Each one becomes a map of slot, uuid, major, minor, the two power
    * values, interval and the target MAC, and all of them go under "data" in a single event. With
    * no iBeacon frames, "data" is an empty array and the event is still sent.
    */
   private fun getIBeaconData(advFrames:ArrayList<MinewFrame>){
        val map = Arguments.createMap()
        val beacons = Arguments.createArray()
        advFrames.let {
            for (item:MinewFrame in advFrames){
                if (item.frameType === FrameType.FrameiBeacon) {
                    val beaconMap = Arguments.createMap()
                    val uuid = (item as IBeaconFrame).uuid
                    val major = item.major
                    val minor = item.minor
                    val beaconSlot = item.curSlot
                    // "rssi" carries the advertised tx power, "advTxPower" the radio tx power
                    val rssi = item.advtxPower
                    val advTxPower = item.radiotxPower
                    val advInterval = item.advInterval
                    beaconMap.putInt("slot",beaconSlot)
                    beaconMap.putString("uuid", uuid)
                    beaconMap.putInt("major", major)
                    beaconMap.putInt("minor", minor)
                    beaconMap.putInt("rssi", rssi)
                    beaconMap.putInt("advTxPower", advTxPower)
                    beaconMap.putInt("advInterval", advInterval)
                    beaconMap.putString("macAddress", beaconMacAddress)
                    beacons.pushMap(beaconMap)
                }
            }
        }
        // The MAC is repeated at the top level so JS can tell which beacon a possibly empty result
        // belongs to.
        map.putArray("data",beacons)
        map.putString("macAddress", beaconMacAddress)
        reactApplicationContext.sendEvent(BEACON_DETAILS_RECEIVED, map)
    }
    /**
     * Maps each connection status to an event with the same name as a string. Only failure,
     * password validation and completion do extra work.
     */
    private fun setUpStatusListener() {
        connectionStatusListener =
            object : ConnectionStatueListener {
                override fun onUpdateConnectionStatus(connectionStatus: ConnectionStatus?, getPasswordListener: GetPasswordListener?) {
                    when (connectionStatus) {
                        ConnectionStatus.CONNECTING -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "CONNECTING")
                        ConnectionStatus.CONNECTED -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "CONNECTED")
                        ConnectionStatus.CONNECTFAILED -> {
                            reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "CONNECTFAILED")
                            // Disconnects the stored peripheral after reporting the failure.
                            mMtCentralManager.disconnect(peripheral)
                        }
                        ConnectionStatus.READINGINFO -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "READINGINFO")
                        ConnectionStatus.DEVICEVALIDATING -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "DEVICEVALIDATING")
                        ConnectionStatus.PASSWORDVALIDATING -> {
                            // Answers the SDK's password request with the build-config value
                            // before reporting the state.
                            getPasswordListener?.getPassword(BuildConfig.BEACON_PASSWORD)
                            reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "PASSWORDVALIDATING")
                        }
                        ConnectionStatus.SYNCHRONIZINGTIME -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "SYNCHRONIZINGTIME")
                        ConnectionStatus.READINGCONNECTABLE -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "READINGCONNECTABLE")
                        ConnectionStatus.DISCONNECTED -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "DISCONNECTED")
                        ConnectionStatus.READINGFEATURE -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "READINGFEATURE")
                        ConnectionStatus.READINGFRAMES -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "READINGFRAMES")
                        ConnectionStatus.READINGTRIGGERS -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "READINGTRIGGERS")
                        ConnectionStatus.READINGSENSORS -> reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "READINGSENSORS")
                        ConnectionStatus.COMPLETED -> {
                            reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "COMPLETED")
                            // The connection handler is captured before disconnect, and its
                            // allFrames list is read from it after the disconnect call.
                            if (action == "CONNECT_TO_BEACON"){
                                val mtConnectionHandler= peripheral.mMTConnectionHandler
                                mMtCentralManager.disconnect(peripheral)
                                val allFrames = mtConnectionHandler.allFrames
                                getIBeaconData(allFrames)
                            }
                            // Builds a fresh iBeacon frame and sets only the keys present in slot.
                            // Absent keys keep IBeaconFrame's own defaults, so a map holding just
                            // "slot" and "major" changes only major.
                            if (action == "CONFIG_BEACON"){
                                val map = Arguments.createMap()
                                val iBeaconFrame = IBeaconFrame()
                                iBeaconFrame.frameType = FrameType.FrameiBeacon
                                val uuid = slot.getStringNull("uuid")
                                if(uuid != null){ iBeaconFrame.uuid = uuid }
                                val major = slot.getIntNull("major")
                                if(major != null){ iBeaconFrame.major = major }
                                val minor = slot.getIntNull("minor")
                                if(minor != null){ iBeaconFrame.minor = minor }
                                val advInterval = slot.getIntNull("advInterval")
                                if(advInterval != null){ iBeaconFrame.advInterval = advInterval }
                                val rssi = slot.getIntNull("rssi")
                                // Mirrors the read path: the JS key "rssi" goes into advtxPower
                                // and "advTxPower" into radiotxPower.
                                if(rssi != null){ iBeaconFrame.advtxPower = rssi }
                                val txPower = slot.getIntNull("advTxPower")
                                if(txPower != null){ iBeaconFrame.radiotxPower = txPower }
                                val mtConnectionHandler= peripheral.mMTConnectionHandler
                                // Read with getInt rather than getIntNull, so "slot" is the one
                                // required key.
                                val beaconSlot = slot.getInt("slot")
                                // Both outcomes send a map with "status" and "error" (null on
                                // success, the exception message on failure), then disconnect
                                // after 2000 ms on the main looper.
                                mtConnectionHandler.writeSlotFrame(iBeaconFrame, beaconSlot) { isSuccess: Boolean, error: MTException ->
                                    if (isSuccess) {
                                        map.putBoolean("status",true)
                                        map.putNull("error")
                                        reactApplicationContext.sendEvent(BEACON_CONFIG_STATUS_UPDATED, map.copy())
                                        // Posting to the main looper with a delay separates the
                                        // disconnect from the SDK's write callback.
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            mMtCentralManager.disconnect(peripheral)
                                        }, 2000)
                                    } else {
                                        map.putBoolean("status",false)
                                        map.putString("error",error.message)
                                        reactApplicationContext.sendEvent(BEACON_CONFIG_STATUS_UPDATED, map.copy())
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            mMtCentralManager.disconnect(peripheral)
                                        }, 2000)
                                    }
                                }
                            }
                        }
                        else -> {}
                    }
                }

                // Any SDK error disconnects the stored peripheral, passes the message to e when
                // there is one, and reports CONNECTFAILED in the same way a failed status does.
                override fun onError(mtException: MTException?) {
                    mMtCentralManager.disconnect(peripheral)
                    mtException?.message?.let { this@BeaconPlusSdkModule.e(it) }
                    reactApplicationContext.sendEvent(BEACON_CONNECTION_STATUS_UPDATED, "CONNECTFAILED")
                }
            }
    }

    /**
     * Must be the first call from JS: it creates the manager, registers the listeners and starts
     * the SDK service.
     */
    @ReactMethod
    fun config(password: String) {
        mMtCentralManager = MTCentralManager.getInstance(reactApplicationContext)
        setupBluetooth()
        setUpListeners()
        mMtCentralManager.startService()
    }

    /**
     * action and the MAC are set before the callback is installed, so the callback compares
     * results against this call's target.
     */
    @ReactMethod
    fun startScan(beaconMacAddress: String) {
        this.action = "CONNECT_TO_BEACON"
        this.beaconMacAddress = beaconMacAddress
        setUpMTCentralManagerListener()
        mMtCentralManager.startScan()
    }

    /**
     * Also cancels the pending timeout, so a manual stop never leads to PERIPHERALNOTFOUND. The
     * timer's finish and a scan match call this too.
     */
    @ReactMethod
    fun stopScan() {
        scanTimer?.cancel()
        mMtCentralManager.stopScan()
    }

    @ReactMethod
    fun stopService(){
        mMtCentralManager.stopService()
    }

    /**
     * Needs a peripheral from an earlier matched scan. The write itself happens later, when the
     * connection listener reaches COMPLETED and reads slot.
     */
    @ReactMethod
    fun configBeacon(slot: ReadableMap){
        this.action = "CONFIG_BEACON"
        mMtCentralManager.connect(peripheral,connectionStatusListener)
        this.slot = slot
    }

}
