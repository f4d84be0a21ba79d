package com.dorritro.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.bradalia.ble2.proto.AugustLockCommConstants.ServiceUuids
import com.bradalia.ble2.proto.BluetoothUUIDs
import com.google.gson.JsonObject
import com.tallevo.proto.JovianOtaProtocol
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.TreeMap
import java.util.UUID
import javax.crypto.Cipher
import kotlin.random.Random

/**
 * Stands in for the door lock (no such device here), over Robolectric's Bluetooth shadows. It
 * advertises its lock id (manufacturer data) from its MAC address to the next scan, and serves the
 * lock service (V3: write, read, secure write, secure read and the two OTA characteristics) and
 * the device information service (firmware, serial) over GATT. It speaks the packet format of
 * [LockPackets]: the key exchange with any handshake key it holds (an offline key in its slot, or
 * the online key in slot 0 through the server), the session keys built from both sides' randoms,
 * then lock and unlock (which move its bolt and add to its log), status (bolt, door, unread log
 * entries, clock), log reads, clock and time zone, keypad codes by slot, handshake key writes and
 * deletes, and the host lock's info. It answers on the main looper, as a device answers later.
 *
 * Seeded by a JSON object: lockId (hex, 16 bytes), macAddress, serial, firmware, lockState and
 * doorState (names as the lock reports them, e.g. "Locked", "Closed"), keys {slot: hex key}, pins
 * {slot: pin}, battery, and optionally unityHostInfo {productInfo, hostFirmwareVersion, modelID}.
 */
class StandInLock(seed: JsonObject) {
    val lockId: String = seed["lockId"].asString
    val mac: String = seed["macAddress"].asString
    private val serial = seed["serial"].asString
    private val firmware = seed["firmware"].asString
    private val battery = seed["battery"]?.asInt ?: 100
    private val unity = seed["unityHostInfo"]?.asJsonObject
    @Volatile var lockState: String = seed["lockState"].asString
    @Volatile var doorState: String = seed["doorState"].asString
    val keys = TreeMap<Int, ByteArray>().apply { seed["keys"].asJsonObject.entrySet().forEach { (slot, key) -> put(slot.toInt(), LockPackets.hex(key.asString)) } }
    val pins = TreeMap<Int, String>().apply { seed["pins"].asJsonObject.entrySet().forEach { (slot, pin) -> put(slot.toInt(), pin.asString) } }

    /** A log entry: the position the bolt reached, when (the lock's clock), by which key slot. */
    data class Event(val state: String, val time: Long, val slot: Int, var read: Boolean = false)
    val log = mutableListOf<Event>()

    /** The clock as last set (seconds), and when; the time zone offsets and transitions as last set. */
    @Volatile var clockSetTo = 0L
    private var clockSetAt = System.currentTimeMillis()
    @Volatile var timeZone: List<Long>? = null
    @Volatile var connected = false
    /** Key exchanges no held key opened. */
    @Volatile var refusals = 0
    private val main = Handler(Looper.getMainLooper())

    private val clock get() = clockSetTo + (System.currentTimeMillis() - clockSetAt) / 1000

    /** Turns Bluetooth on and advertises itself to the scans started from now. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
        val data = byteArrayOf(0, 0) + LockPackets.hex(lockId)
        val record = byteArrayOf(2, 0x01, 0x06, (data.size + 3).toByte(), 0xFF.toByte(), 0x16, 0x00) + data
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0))
    }

    private fun characteristic(uuid: UUID, properties: Int, value: String? = null) =
        BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ or PERMISSION_WRITE).apply {
            if (properties and PROPERTY_NOTIFY != 0) {
                addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_READ or PERMISSION_WRITE))
            }
            value?.let { setValue(it) }
        }

    private fun serve(gatt: BluetoothGatt) {
        val v3 = ServiceUuids.V3_SUMMER_2017
        val notify = PROPERTY_NOTIFY or PROPERTY_INDICATE
        val write = PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE
        val lock = BluetoothGattService(v3.service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic(v3.writeCharacteristic, write))
            addCharacteristic(characteristic(v3.readCharacteristic, notify))
            addCharacteristic(characteristic(v3.securityWriteCharacteristic, write))
            addCharacteristic(characteristic(v3.securityReadCharacteristic, notify))
            addCharacteristic(characteristic(JovianOtaProtocol.Uuids.otaCommandCharacteristic, write or notify))
            addCharacteristic(characteristic(JovianOtaProtocol.Uuids.otaDataCharacteristic, write or notify))
        }
        val info = BluetoothGattService(BluetoothUUIDs.DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic(BluetoothUUIDs.FIRMWARE_VERSION_CHARACTERISTIC, PROPERTY_READ, firmware))
            addCharacteristic(characteristic(BluetoothUUIDs.SERIAL_NUMBER_CHARACTERISTIC, PROPERTY_READ, serial))
        }
        val shadow = shadowOf(gatt)
        listOf(lock, info).forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and PROPERTY_NOTIFY != 0 }.forEach { shadow.allowCharacteristicNotification(it) }
        }
        val app = shadow.gattCallback
        val session = Session(gatt, lock, app)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                connected = state == BluetoothProfile.STATE_CONNECTED
                main.post { app.onConnectionStateChange(g, status, state) }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post { app.onServicesDiscovered(g, status) }
            @Deprecated("as the framework's")
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val value = c.value
                main.post { app.onCharacteristicRead(g, c, value, status) }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val value = c.value.clone()
                main.post { app.onCharacteristicWrite(g, c, status) }
                synchronized(this@StandInLock) { session.received(c.uuid, value) }
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = post { app.onDescriptorWrite(g, d, status) }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = post { app.onMtuChanged(g, mtu, status) }
        })
        main.post { shadow.notifyConnection(mac) }
    }

    private fun post(run: () -> Unit) {
        main.post(run)
    }

    /** One connection: where the handshake stands, the four cipher chains, the pending keypad code and key halves. */
    private inner class Session(private val gatt: BluetoothGatt, service: BluetoothGattService, private val app: BluetoothGattCallback) {
        private val read = service.getCharacteristic(ServiceUuids.V3_SUMMER_2017.readCharacteristic)
        private val secureRead = service.getCharacteristic(ServiceUuids.V3_SUMMER_2017.securityReadCharacteristic)
        private var stage = 0
        private var slot = -1
        private var sessionKey = ByteArray(16)
        private lateinit var securityIn: Cipher
        private lateinit var securityOut: Cipher
        private lateinit var dataIn: Cipher
        private lateinit var dataOut: Cipher
        private var pendingPin: String? = null
        private val keyHalves = arrayOfNulls<ByteArray>(2)

        private fun keyed(key: ByteArray) {
            securityIn = LockPackets.cipher(Cipher.DECRYPT_MODE, key)
            securityOut = LockPackets.cipher(Cipher.ENCRYPT_MODE, key)
            dataIn = LockPackets.cipher(Cipher.DECRYPT_MODE, key)
            dataOut = LockPackets.cipher(Cipher.ENCRYPT_MODE, key)
        }

        private fun send(characteristic: BluetoothGattCharacteristic, cipher: Cipher, packet: ByteBuffer) {
            val bytes = LockPackets.crypt(cipher, LockPackets.seal(packet))
            main.post {
                characteristic.value = bytes
                app.onCharacteristicChanged(gatt, characteristic, bytes)
            }
        }

        private fun securityAnswer(name: String) =
            LockPackets.packet(LockPackets.SECURITY_RESPONSE, LockPackets.indexOf(LockPackets.SECURITY_COMMANDS, name))

        fun received(uuid: UUID, bytes: ByteArray) {
            when (uuid) {
                ServiceUuids.V3_SUMMER_2017.securityWriteCharacteristic -> if (stage == 0) exchangeKeys(bytes) else security(LockPackets.crypt(securityIn, bytes))
                ServiceUuids.V3_SUMMER_2017.writeCharacteristic -> if (stage == 2) data(LockPackets.crypt(dataIn, bytes))
            }
        }

        /** Finds the held key that opens the phone's key exchange, answers with its own randoms, and keys the session. */
        private fun exchangeKeys(bytes: ByteArray) {
            for ((keySlot, key) in keys) {
                val opener = LockPackets.cipher(Cipher.DECRYPT_MODE, key)
                val p = LockPackets.crypt(opener, bytes)
                val args = LockPackets.args(p)
                if (!LockPackets.sumHolds(p) || p[0] != LockPackets.SECURITY || p[1].toInt() != 0) continue
                val mRand1 = args.int
                val mRand2 = args.int
                if (args.get().toInt() and 0xFF != keySlot) continue
                val lRand1 = Random.nextInt()
                val lRand2 = Random.nextInt()
                send(secureRead, LockPackets.cipher(Cipher.ENCRYPT_MODE, key), securityAnswer("SEC_LOCK_TO_MOBILE_KEY_EXCHANGE").putInt(lRand1).putInt(lRand2))
                sessionKey = LockPackets.sessionKey(mRand1, mRand2, lRand1, lRand2)
                keyed(sessionKey)
                slot = keySlot
                stage = 1
                return
            }
            refusals++
            send(secureRead, LockPackets.cipher(Cipher.ENCRYPT_MODE, ByteArray(16)), securityAnswer("SEC_ERROR_KEY_FAILURE"))
        }

        private fun security(p: ByteArray) {
            if (!LockPackets.sumHolds(p) || p[0] != LockPackets.SECURITY) return
            val args = LockPackets.args(p)
            when (LockPackets.SECURITY_COMMANDS[p[1].toInt()]) {
                "SEC_INITIALIZATION_COMMAND" -> if (stage == 1) {
                    send(secureRead, securityOut, securityAnswer("SEC_INITIALIZATION_RESPONSE").putInt(args.int).putInt(args.int))
                    keyed(sessionKey)
                    stage = 2
                }
                "SEC_WRITE_HK_UPPER_BYTES" -> {
                    keyHalves[0] = ByteArray(8).also { args.get(it) }
                    send(secureRead, securityOut, securityAnswer("SEC_RESPONSE_HK_UPPER_BYTES"))
                }
                "SEC_WRITE_HK_LOWER_BYTES" -> {
                    keyHalves[1] = ByteArray(8).also { args.get(it) }
                    send(secureRead, securityOut, securityAnswer("SEC_RESPONSE_HK_LOWER_BYTES"))
                }
                "SEC_COMMIT_HK_BYTES" -> {
                    val upper = keyHalves[0]
                    val lower = keyHalves[1]
                    if (upper != null && lower != null) keys[args.short.toInt()] = upper + lower
                    send(secureRead, securityOut, securityAnswer(if (upper != null && lower != null) "SEC_RESPONSE_HK_COMMIT_BYTES" else "SEC_ERROR_KEY_FAILURE"))
                }
                "SEC_HK_BLANK_BYTES" -> {
                    keys.remove(args.short.toInt())
                    send(secureRead, securityOut, securityAnswer("SEC_RESPONSE_HK_BLANK_BYTES"))
                }
                "SEC_TERMINATE_CONNECTION" -> send(secureRead, securityOut, securityAnswer("SEC_RESPONSE_TERMINATE_CONNECTION"))
            }
        }

        private fun data(p: ByteArray) {
            if (!LockPackets.sumHolds(p) || p[0] != LockPackets.COMMAND) return
            val args = LockPackets.args(p)
            val answer = LockPackets.packet(LockPackets.RESPONSE, p[1].toInt())
            fun error(name: String) = answer.put(LockPackets.indexOf(LockPackets.ERRORS, name).toByte())
            fun state(table: Array<String>, name: String) = LockPackets.indexOf(table, name).coerceAtLeast(0).toByte()
            when (LockPackets.COMMANDS[p[1].toInt()]) {
                "Lock" -> move("Locked").also { error("COMM_SUCCESS") }
                "Unlock" -> move("Unlocked").also { error("COMM_SUCCESS") }
                "Unlatch" -> move("Unlatched").also { error("COMM_SUCCESS") }
                "GetStatus" -> {
                    val status = args.get()
                    answer.put(status)
                    when (LockPackets.STATUSES[status.toInt()]) {
                        "LOCK_STATE" -> answer.put(state(LockPackets.LOCK_STATES, lockState))
                        "DOOR_STATE" -> answer.put(state(LockPackets.DOOR_STATES, doorState))
                        "DOOR_LOCK_STATE" -> answer.put(state(LockPackets.LOCK_STATES, lockState)).put(state(LockPackets.DOOR_STATES, doorState))
                        "LOCK_EVENTS_UNREAD" -> answer.putInt(log.count { !it.read })
                        "RTC" -> answer.putLong(clock)
                        "BAT_LEVEL" -> answer.putInt(battery)
                    }
                }
                "GetLog" -> log.firstOrNull { !it.read }?.let { event ->
                    event.read = true
                    error("COMM_SUCCESS").put(state(LockPackets.LOCK_STATES, event.state)).putInt(event.time.toInt()).putShort(event.slot.toShort())
                } ?: error("EMPTY_LOG")
                "SetRTC" -> {
                    clockSetTo = args.long
                    clockSetAt = System.currentTimeMillis()
                    error("COMM_SUCCESS")
                }
                "TimeZone_Info" -> {
                    timeZone = listOf(args.get().toLong(), args.get().toLong(), args.get().toLong(), args.int.toLong(), args.int.toLong())
                    error("COMM_SUCCESS")
                }
                "KeyCode_Set" -> {
                    pendingPin = LockPackets.pin(ByteArray(7).also { args.get(it) })
                    error("COMM_SUCCESS")
                }
                "KeyCode_Access" -> error(if (pendingPin != null) "COMM_SUCCESS" else "KEYCODE_INVALID_ACCESS")
                "KeyCode_Commit" -> {
                    val pin = LockPackets.pin(ByteArray(7).also { args.get(it) })
                    val keypadSlot = args.short.toInt()
                    error(when {
                        pin != pendingPin -> "KEYCODE_INVALID_ACCESS"
                        pins.any { (s, p) -> p == pin && s != keypadSlot } -> "KEYCODE_EXISTING_KEY"
                        else -> "COMM_SUCCESS".also { pins[keypadSlot] = pin; pendingPin = null }
                    })
                }
                "KeyCode_Clear" -> {
                    val pin = LockPackets.pin(ByteArray(7).also { args.get(it) })
                    val keypadSlot = args.short.toInt()
                    error(if (pins[keypadSlot] == pin) "COMM_SUCCESS".also { pins.remove(keypadSlot) } else "KEYCODE_INVALID_ACCESS")
                }
                "KeyCode_ClearAll" -> pins.clear().also { error("COMM_SUCCESS") }
                "UnityHostLockInfo" -> unity?.let {
                    error("COMM_SUCCESS").putInt(it["productInfo"].asInt).putInt(it["hostFirmwareVersion"].asInt)
                        .put(it["modelID"].asString.padEnd(5).take(5).toByteArray())
                } ?: error("UNKNOWN")
                else -> error("COMM_SUCCESS")
            }
            send(read, dataOut, answer)
        }

        private fun move(state: String) {
            lockState = state
            log.add(Event(state, clock, slot))
        }
    }
}
