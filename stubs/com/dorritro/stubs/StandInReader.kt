package com.dorritro.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.galvavel.leafble.utilities.WlReader
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for a door reader (no such device here). It plays the reader's side of the credential
 * transaction the app's WlTransaction describes: it answers HELLO with its CHALLENGE, opens a
 * PRESENT's credential payload with the site keys it holds (those the Nyx API issues under), derives
 * the credential's kmd and checks the phone's proof; it grants (RESULT with its proof and metadata,
 * then DONE to the phone's CONFIRM) or refuses. Any credential its keys do not open is refused, so it
 * accepts what the Nyx API stand-in issued with the same keys and nothing else. It records each
 * grant (which key, the device id, the card number or metadata) and each refusal.
 *
 * Two ways in, as the phone meets a reader:
 * - NFC: tap(service) plays Android's NFC stack toward the app's HostApduService: it binds it and
 *   sends command APDUs as messages (SELECT of the AID, then an exchange APDU per reader packet),
 *   reads the answers, and ends with deactivation.
 * - BLE, over Robolectric's Bluetooth shadows: advertise() sends its advertisement (the credential
 *   service, its name, its 8-byte uid at bytes 48..55 of the scan record) to the running scans
 *   every 100 ms from the main looper, as a radio would; a connection to it gets a GATT peer that
 *   serves the data transfer characteristic and answers each write with a notification.
 *
 * Seeded by a JSON object: address, name, uid (hex), rssi, metadata (text), keys {access, keyset}
 * (hex; either may be missing).
 */
class StandInReader(seed: JsonObject) : AutoCloseable {
    private val address = seed["address"].asString
    private val name = seed["name"].asString
    private val uid = StandInNyxApi.hex(seed["uid"].asString)
    private val rssi = seed["rssi"].asInt
    private val metadata = seed["metadata"].asString.toByteArray()
    private val keys = seed["keys"].asJsonObject.entrySet().associate { it.key to StandInNyxApi.hex(it.value.asString) }

    data class Grant(val key: String, val deviceId: String, val content: String)

    val grants = mutableListOf<Grant>()
    var refusals = 0
        private set

    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()

    // one session per HELLO: its transcript, key, counters, and the proof the reader owes
    private var session: ByteArray? = null
    private var transcript = byteArrayOf()
    private var sent = 0
    private var received = 0
    private var readerProof = byteArrayOf()

    /** The phone's packet in, the reader's answer out (null: nothing to answer). */
    @Synchronized
    fun exchange(packet: ByteArray): ByteArray? = try {
        when (packet.firstOrNull()) {
            HELLO -> challenge(packet)
            PRESENT -> session?.let { check(open(packet)) }
            CONFIRM -> session?.let {
                if (MessageDigest.isEqual(open(packet), sha256(readerProof))) byteArrayOf(DONE) else null
            }
            else -> null
        }
    } catch (e: java.security.GeneralSecurityException) {
        null
    }

    private fun challenge(hello: ByteArray): ByteArray {
        val phoneKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(hello.copyOfRange(2, hello.size)))
        val ephemeral: KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val challenge = byteArrayOf(CHALLENGE) + ephemeral.public.encoded + ByteArray(16).also { random.nextBytes(it) }
        val agreement = KeyAgreement.getInstance("ECDH").apply { init(ephemeral.private); doPhase(phoneKey, true) }
        transcript = sha256(hello, challenge)
        session = sha256(agreement.generateSecret(), transcript)
        sent = 0
        received = 0
        return challenge
    }

    private fun check(content: ByteArray): ByteArray {
        val idSize = content[0].toInt()
        val deviceId = content.copyOfRange(1, 1 + idSize)
        val proof = content.copyOfRange(1 + idSize, 33 + idSize)
        val cp = content.copyOfRange(33 + idSize, content.size)
        for ((key, secret) in keys) {
            val held = StandInNyxApi.openCp(secret, deviceId, cp) ?: continue
            val kmd = StandInNyxApi.kmd(secret, deviceId)
            if (!MessageDigest.isEqual(proof, sha256(kmd, transcript))) continue
            grants.add(Grant(key, StandInNyxApi.hex(deviceId), String(held)))
            readerProof = sha256(kmd, proof)
            return byteArrayOf(RESULT) + seal(byteArrayOf(GRANTED) + readerProof + metadata)
        }
        refusals++
        return byteArrayOf(RESULT) + seal(byteArrayOf(REFUSED))
    }

    private fun seal(content: ByteArray) = gcm(Cipher.ENCRYPT_MODE, TO_PHONE, sent++, content)

    private fun open(packet: ByteArray) = gcm(Cipher.DECRYPT_MODE, TO_READER, received++, packet.copyOfRange(1, packet.size))

    private fun gcm(mode: Int, direction: Byte, counter: Int, data: ByteArray): ByteArray {
        val iv = java.nio.ByteBuffer.allocate(12).put(direction).put(ByteArray(7)).putInt(counter).array()
        return Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(mode, SecretKeySpec(session!!, "AES"), GCMParameterSpec(128, iv)) }.doFinal(data)
    }

    // ---- NFC: Android's NFC stack toward the app's HostApduService ----

    /**
     * One tap: binds the service, selects the AID and exchanges packets until the phone answers
     * with no data; then the field is lost (deactivation). Gives every answer, in order.
     */
    fun tap(service: HostApduService, aid: String = "F222222222"): List<ByteArray> {
        val answers = mutableListOf<ByteArray>()
        val phone = Messenger(service.onBind(android.content.Intent(HostApduService.SERVICE_INTERFACE)) as IBinder)
        val stack = Messenger(Handler(Looper.getMainLooper()) { message ->
            if (message.what == HostApduService.MSG_RESPONSE_APDU) answers.add(message.data.getByteArray(HostApduService.KEY_DATA)!!)
            true
        })
        fun send(apdu: ByteArray): ByteArray? {
            val before = answers.size
            phone.send(Message.obtain(null, HostApduService.MSG_COMMAND_APDU).apply {
                data = Bundle().apply { putByteArray(HostApduService.KEY_DATA, apdu) }
                replyTo = stack
            })
            ShadowLooper.idleMainLooper()
            return answers.getOrNull(before)
        }
        val select = StandInNyxApi.hex(aid)
        var answer = send(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, select.size.toByte()) + select + 0x00)
        while (answer != null && answer.size > 2 && answer.takeLast(2) == listOf(0x90.toByte(), 0x00.toByte())) {
            val reply = exchange(answer.copyOf(answer.size - 2)) ?: break
            answer = send(byteArrayOf(0x80.toByte(), 0xE0.toByte(), 0x00, 0x00, reply.size.toByte()) + reply + 0x00)
        }
        phone.send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0))
        ShadowLooper.idleMainLooper()
        return answers
    }

    // ---- BLE: an advertising reader and its GATT peer ----

    private var advertiser: Thread? = null

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { device ->
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
    }

    /** Starts advertising: every 100 ms its scan result reaches the scans running then. */
    fun advertise() {
        val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime())
        advertiser = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    main.post {
                        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
                        scanner?.let { shadowOf(it).scanCallbacks.toList() }?.forEach {
                            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                        }
                    }
                    Thread.sleep(100)
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply { isDaemon = true; start() }
    }

    override fun close() {
        advertiser?.interrupt()
    }

    /** Flags, its name, the credential service (128-bit), then maker data ending with the uid. */
    private fun scanRecord(): ByteArray {
        val service = UUID.fromString(WlReader.BLE_CRED_SERVICE)
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() +
            byteArrayOf(17, 0x07) + uuid
        val filler = 48 - record.size - 4
        return record + byteArrayOf((3 + filler + uid.size).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) +
            ByteArray(filler) + uid
    }

    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val data = BluetoothGattCharacteristic(
            UUID.fromString(WlReader.DATA_TRANSFER_CHARAC),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        data.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadow.addDiscoverableService(
            BluetoothGattService(UUID.fromString(WlReader.BLE_CRED_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(data) })
        shadow.allowCharacteristicNotification(data)
        // The peer sees each write and answers with a notification, later on the main looper.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
            override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val answer = exchange(characteristic.value) ?: return
                main.post {
                    data.value = answer
                    app.onCharacteristicChanged(gatt, data, answer)
                }
            }
        })
        main.post { shadow.notifyConnection(address) }
    }

    companion object {
        private const val HELLO: Byte = 1
        private const val CHALLENGE: Byte = 2
        private const val PRESENT: Byte = 3
        private const val RESULT: Byte = 4
        private const val CONFIRM: Byte = 5
        private const val DONE: Byte = 6
        private const val GRANTED: Byte = 0
        private const val REFUSED: Byte = 1
        private const val TO_READER: Byte = 1
        private const val TO_PHONE: Byte = 2
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun sha256(vararg parts: ByteArray) = StandInNyxApi.sha256(*parts)
    }
}
