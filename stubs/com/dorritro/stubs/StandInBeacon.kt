package com.dorritro.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Stands in for the configurable beacon (no such device here), over Robolectric's Bluetooth
 * shadows. It advertises (a LineBeacon frame under service FE6F, with its name) to the next scan,
 * and serves its configuration service over GATT: PASSWORD (write), SLOT (read: how many slots;
 * write: choose one), and the chosen slot's RADIO_TX_POWER, ADV_TX_POWER, ADV_INTERVAL and FRAME
 * (read, write), kept as written. Until the password is right it refuses everything with
 * INSUFFICIENT_AUTHENTICATION; it refuses choosing a slot it does not have with
 * WRITE_NOT_PERMITTED. It answers on the main looper, as a device answers later.
 *
 * Seeded by a JSON object: mac, name, password, rssi, battery and slots, each {frame: "iBeacon" |
 * "line" | "none", radioTxPower, advTxPower, advInterval, and for iBeacon uuid, major, minor, for
 * line hwid (hex, five bytes)}.
 */
class StandInBeacon(seed: JsonObject) {
    val mac: String = seed["mac"].asString
    private val name = seed["name"].asString
    private val password = seed["password"].asString
    private val rssi = seed["rssi"].asInt
    private val battery = seed["battery"].asInt

    /** A slot: radio tx power, advertised tx power, interval, frame data, as read over GATT. */
    private val slots = seed["slots"].asJsonArray.mapIndexed { i, s -> slot(i, s.asJsonObject) }
    private var unlocked = false
    private var chosen = 0
    private val main = Handler(Looper.getMainLooper())

    private fun slot(index: Int, s: JsonObject): Array<ByteArray> {
        val frame = when (s["frame"].asString) {
            "iBeacon" -> byteArrayOf(0x01, index.toByte()) + hex(s["uuid"].asString.replace("-", "")) +
                short(s["major"].asInt) + short(s["minor"].asInt)
            "line" -> byteArrayOf(0x02, index.toByte()) + hex(s["hwid"].asString)
            else -> byteArrayOf(0x00, index.toByte())
        }
        fun int(key: String) = s[key]?.asInt ?: 0
        return arrayOf(byteArrayOf(int("radioTxPower").toByte()), byteArrayOf(int("advTxPower").toByte()), short(int("advInterval")), frame)
    }

    /** Turns Bluetooth on and advertises its (first) line slot to the scans started from now. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
        val slot = slots.first { it[3][0] == 0x02.toByte() }
        val line = byteArrayOf(0x6F, 0xFE.toByte(), 0x02) + slot[3].copyOfRange(2, 7) + byteArrayOf(slot[1][0], 0, 0, 0, 0, 0, 0, battery.toByte())
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x6F, 0xFE.toByte(), (line.size + 1).toByte(), 0x16) + line +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0))
    }

    private fun serve(gatt: BluetoothGatt) {
        val service = BluetoothGattService(uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        (2..7).forEach { service.addCharacteristic(BluetoothGattCharacteristic(uuid(it), PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE)) }
        unlocked = false
        show(service)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                main.post { app.onConnectionStateChange(g, status, state) }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                main.post { app.onServicesDiscovered(g, status) }
            }

            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                val answer = if (unlocked) status else BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                main.post { app.onCharacteristicRead(g, c, value, answer) }
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val answer = write(c.uuid, c.value)
                show(service)
                main.post { app.onCharacteristicWrite(g, c, answer) }
            }
        })
        main.post { shadow.notifyConnection(mac) }
    }

    private fun write(characteristic: UUID, value: ByteArray): Int {
        if (characteristic == uuid(2)) unlocked = String(value) == password
        return when {
            !unlocked -> BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
            characteristic == uuid(2) -> BluetoothGatt.GATT_SUCCESS
            characteristic == uuid(3) && value[0] !in slots.indices -> BluetoothGatt.GATT_WRITE_NOT_PERMITTED
            characteristic == uuid(3) -> BluetoothGatt.GATT_SUCCESS.also { chosen = value[0].toInt() }
            else -> BluetoothGatt.GATT_SUCCESS.also { slots[chosen][uuidIndex(characteristic) - 4] = value }
        }
    }

    /** What the characteristics read: the slot count, and the chosen slot. */
    private fun show(service: BluetoothGattService) {
        service.getCharacteristic(uuid(3)).value = byteArrayOf(slots.size.toByte())
        (4..7).forEach { service.getCharacteristic(uuid(it)).value = slots[chosen][it - 4] }
    }

    private fun uuid(n: Int) = UUID.fromString("7d2e000$n-3b7a-4c1e-9f5d-2a6b8c4e1f00")
    private fun uuidIndex(u: UUID) = u.toString()[7].digitToInt()
    private fun short(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
