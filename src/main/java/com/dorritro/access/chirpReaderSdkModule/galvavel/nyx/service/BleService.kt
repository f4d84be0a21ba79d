/*
 * A foreground Android service that uses WlBluetoothController to scan for readers, connect to
 * one, and run a WlTransaction over BLE. BtEventListener receives the controller's callbacks. It
 * connects to a standard reader when its signal is strong enough, and to a long-range reader only
 * shortly after an IntentTriggerEvent. It tries the access credential first, switches to the
 * keyset credential if authentication fails, and retries access once after a keyset completes.
 * Every state change is posted to EventBus as a UiEvent. activePayload and fKeysetRolled sit in
 * the companion object and carry the progress between callbacks.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dorritro.access.R
import com.dorritro.access.chirpReaderSdkModule.UiState
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.ReadRange
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.BtLatch
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.BtLatchType
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Tree
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.UiEvent
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.toHexString
import com.galvavel.leafble.WlBluetoothController
import com.galvavel.leafble.WlBluetoothEventListener
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.WlTransaction
import com.galvavel.leafble.utilities.WlBleResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BleService : Service() {
    /**
     * Holds the Bluetooth callbacks that drive the transaction; outerContext is the service itself
     * and is used for connect calls.
     */
    inner class BtEventListener(val outerContext: Context) : WlBluetoothEventListener {
        override fun bleOff() {
            tree.i("ble off")
            BtLatch.set(BtLatchType.BLE, false)
        }

        override fun bleOn() {
            tree.i("ble on")
            BtLatch.set(BtLatchType.BLE, true)
        }

        /**
         * Connects only when the peripheral and rssi are both non-null, rssi is strictly above
         * ReadRange.threshold, and the device is not the long-range reader. For example, with a
         * threshold of -60, an rssi of -55 connects and -60 does not. A null peripheral only posts
         * BLE_IDLE.
         */
        override fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?) {
            peripheral?.let { rUid?.let { tree.i("reader id ${it.toHexString()}") } }
            if (peripheral != null) {
                rssi?.let {
                    if (it > ReadRange.threshold && peripheral.name != LR_NAME) {
                        tree.i("connect ble")
                        WlBluetoothController.connect(outerContext, peripheral)
                    }
                }
            }
            if (peripheral == null) {
                EventBus.getDefault().post(UiEvent(UiState.BLE_IDLE))
            }

        }

        override fun connecting() {
            EventBus.getDefault().post(UiEvent(UiState.BLE_TRANSACTION))
        }

        override fun connected() {
            tree.i("ble connected")

            // Credentials are reloaded on each connection so the latest stored ones are used, and
            // fKeysetRolled is cleared so each connection gets at most one access retry after a
            // keyset.
            loadCredential()
            fKeysetRolled = false
            startAccessPayload(true)
        }

        /**
         * Needs accessCredential to be non-null, otherwise the !! throws. reset is true for a
         * fresh connection and false for the retry after a keyset completes. The first packet is
         * written here, and later packets are sent from notification.
         */
        fun startAccessPayload(reset: Boolean) {
            activePayload = ActivePayload.ACCESS
            WlTransaction.start(false, accessCredential!!, reset, false)
            val (status, packet) = WlTransaction.getNextPacket()
            if (status == WlStatus.OK) {
                tree.i("ble write: ${packet.toHexString()}")
                WlBluetoothController.writePacket(packet)
            } else {
                error()
            }
        }

        /**
         * No packet is written here. notification calls this and then falls through to
         * getNextPacket, which sends the first keyset packet.
         */
        fun startKeysetPayload() {
            activePayload = ActivePayload.KEYSET
            WlTransaction.start(false, keysetCredential!!, false, false)

        }

        override fun disconnected() {
            tree.i("ble disconnected")
            // Scanning restarts after every disconnect, so the service keeps looking for the next
            // reader.
            WlBluetoothController.startFinding()
        }

        /**
         * Used for every failure path: it drops the link, reports BLE_ERR, and resumes scanning.
         */
        override fun error() {
            tree.e("ble error")
            WlBluetoothController.disconnect()
            EventBus.getDefault().post(UiEvent(UiState.BLE_ERR))
            WlBluetoothController.startFinding()
        }

        /**
         * The long-range reader is connected only while a trigger is recent. For example, a
         * trigger at 10000 ms and a scan at 11500 ms gives 12000 > 11500, so it connects. A scan
         * at 12000 ms does not connect, because the comparison is strict. Only the first matching
         * device is used.
         */
        override fun nearbyDevices(devices: ArrayList<WlBleResult>) {
            val lrDevice = devices.filter { it.peripheral.name == LR_NAME }
            when {
                lrDevice.isEmpty() -> {
                    EventBus.getDefault().post(UiEvent(UiState.LR_OUT_OF_RANGE))
                }
                lastIntentTimestamp + INTENT_TIMEOUT > System.currentTimeMillis() -> {
                    EventBus.getDefault().post(UiEvent(UiState.LR_IN_RANGE))
                    WlBluetoothController.connect(outerContext, lrDevice[0].peripheral)
                }
                else -> {
                    EventBus.getDefault().post(UiEvent(UiState.LR_IN_RANGE))
                }
            }

            // Null ids are kept for devices without an rUid, so the list stays aligned with
            // devices.
            val readerIds = ArrayList<String?>(devices.size)
            for (result in devices) readerIds.add(result.rUid?.toHexString()?.lowercase())
            EventBus.getDefault().post(UiEvent(UiState.NEARBY_READERS, readerIds))
        }

        /**
         * Each reader notification is fed to the transaction and the reply is written back.
         */
        override fun notification(packet: ByteArray) {
            tree.i("ble notif: ${packet.toHexString()}")
            val partialResult = WlTransaction.handlePacket(packet)

            // A failed access authentication switches to the keyset credential and continues
            // below. A failed keyset attempt ends the connection.
            if (partialResult == WlStatus.FAILED) {
                tree.e("ble auth error")

                if (activePayload == ActivePayload.ACCESS) {
                    tree.i("switching to keyset payload")
                    startKeysetPayload()
                }
                else if (activePayload == ActivePayload.KEYSET) {
                    error()
                    return
                }
            }
            val (status, data) = WlTransaction.getNextPacket()
            when (status) {
                WlStatus.AUTHENTICATED -> {
                    tree.i("ble authenticated")
                    tree.i("ble write: ${data.toHexString()}")
                    WlBluetoothController.writePacket(data)
                }
                WlStatus.OK -> {
                    tree.i("ble write: ${data.toHexString()}")
                    WlBluetoothController.writePacket(data)
                }
                WlStatus.COMPLETE -> {
                    tree.i("ble success")
                    // A completed keyset is followed by one access attempt without reset. Any
                    // other completion counts as success: the reader is added to anti-passback and
                    // the link is dropped.
                    if (activePayload == ActivePayload.KEYSET && !fKeysetRolled) {
                        tree.i("retrying access payload")
                        fKeysetRolled = true
                        startAccessPayload(false)
                    }
                    else {
                        EventBus.getDefault().post(UiEvent(UiState.BLE_SUCCESS))

                        WlBluetoothController.addToAntiPassback()

                        WlBluetoothController.disconnect()
                    }
                }
                else -> {
                    error()
                }
            }
        }

        override fun readResponse(packet: ByteArray) = Unit

        override fun scanning() {
            EventBus.getDefault().post(UiEvent(UiState.BLE_IDLE))
        }

        override fun rssiRead(rssi: Int) = Unit

        override fun stopped() {
            tree.i("ble stopped")
            EventBus.getDefault().post(UiEvent(UiState.BLE_DISABLED))
        }

        override fun unsupported() = Unit
    }

    /**
     * START_NOT_STICKY means Android will not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        tree.i("moving service to foreground")
        moveServiceToForeground()
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        tree.i("ble service starting")
        loadCredential()

        val btManagerDevices: ArrayList<String> = arrayListOf()
        tree.i("filtering standard readers")
        // Only the name in this list is passed to bind as the standard reader filter.
        btManagerDevices.add(STD_NAME)

        WlBluetoothController.bind(this, BtEventListener(this), btManagerDevices)

        isRunning = true
        BtLatch.set(BtLatchType.SERVICE, true)
        // The service registers on EventBus so it receives IntentTriggerEvent.
        EventBus.getDefault().register(this)
    }

    /**
     * The service supports starting only; binding throws.
     */
    override fun onBind(intent: Intent) : IBinder {
        throw UnsupportedOperationException("Not supported")
    }

    @Subscribe
    fun onIntentTriggerEvent(event: IntentTriggerEvent) {
        tree.i("trigger intent")
        lastIntentTimestamp = System.currentTimeMillis()
    }

    /**
     * The link is closed and scanning stopped before unbind releases the controller.
     */
    override fun onDestroy() {
        tree.i("ble service stopping")
        WlBluetoothController.disconnect()
        WlBluetoothController.stopFinding()
        EventBus.getDefault().unregister(this)
        BtLatch.set(BtLatchType.SERVICE, false)
        stopForeground(true)
        WlBluetoothController.unbind(this)
        isRunning = false
        super.onDestroy()
    }

    private fun moveServiceToForeground() {
        // A channel is needed only from API 26. Below that, NotificationCompat ignores the empty
        // id.
        val notificationChannelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel()
            else ""
        val notification = NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Chirp Smart Fob")
                .setContentText("Smart Fob is active")
                .setColorized(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        startForeground(FOREGROUND_NOTIF_ID, notification)
    }

    private fun createNotificationChannel(): String {
        val channelId = "nyx_service"
        val channelName = "Chirp Smart Fob"
        val chan = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.WHITE
        chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }

    /**
     * When no credential is stored, the previous values stay as they were, possibly null.
     */
    private fun loadCredential() {
        Credential.loadup(this)
        if (!Credential.exists())
            return
        accessCredential = WlCredential(Credential.accessCp, Credential.accessKmd, Credential.deviceId)
        keysetCredential = WlCredential(Credential.keysetCp, Credential.keysetKmd, Credential.deviceId)
    }

    /**
     * Held in the companion, this state persists across service instances for the life of the
     * process.
     */
    companion object {
        const val FOREGROUND_NOTIF_ID = 24477
        val tree = Tree(this)
        var isRunning = false
        var activePayload = ActivePayload.ACCESS
        var fKeysetRolled = false
    }

    /**
     * The window in milliseconds after a trigger during which the long-range reader may be
     * connected.
     */
    val INTENT_TIMEOUT = 2000L
    var lastIntentTimestamp = 0L
    val STD_NAME = "ETHS"
    val LR_NAME = "ETLR"
    var accessCredential: WlCredential? = null
    var keysetCredential: WlCredential? = null

    enum class ActivePayload {
        ACCESS,
        KEYSET
    }
}
