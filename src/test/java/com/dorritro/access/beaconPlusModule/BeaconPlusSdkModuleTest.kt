/*
 * Drives BeaconPlusSdkModule through its JS-facing methods against a StandInBeacon seeded from the
 * beacon.json resource, with a HostReactContext that records each event the module sends. The
 * tests either wait on a named event with await, or advance Robolectric's main looper by a set
 * number of seconds so that the module's scan timers come due. read() is the shared
 * config-then-startScan sequence. setUp opens a static mock of Arguments that tearDown must close
 * before the next test opens one.
 */
package com.dorritro.access.beaconPlusModule

import com.dorritro.access.BuildConfig
import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.ReactHost
import com.dorritro.stubs.StandInBeacon
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** BeaconPlusSdk's methods as JS calls them, against the stand-in beacon. */
@RunWith(RobolectricTestRunner::class)
class BeaconPlusSdkModuleTest {
    /**
     * Mockito registers a static mock per thread, so an open one left behind would make the next
     * test's javaOnlyArguments fail.
     */
    private lateinit var arguments: MockedStatic<Arguments>
    private lateinit var js: HostReactContext
    private lateinit var module: BeaconPlusSdkModule
    /**
     * JUnit builds a new instance for each test, so each test parses its own copy; the tests that
     * change it still take deepCopy first.
     */
    private val seed: JsonObject = JsonParser.parseString(javaClass.getResource("/beacon.json")!!.readText())
        .asJsonObject["beacon"].asJsonObject
    /**
     * The MAC that every test scans for, including the tests that advertise the beacon under
     * another MAC.
     */
    private val mac = seed["mac"].asString

    @Before
    fun setUp() {
        arguments = ReactHost.javaOnlyArguments()
        js = HostReactContext(RuntimeEnvironment.getApplication())
        module = BeaconPlusSdkModule(js)
    }

    @After
    fun tearDown() = arguments.close()

    /**
     * The data of every connection-status event so far, in the order the module sent them.
     */
    private fun statuses() = js.named("beaconConnectionStatusUpdated")

    /** config then startScan(mac), as JS reads a beacon; the details event that follows `after`. */
    private fun read(after: Any? = null): ReadableMap {
        module.config(BuildConfig.BEACON_PASSWORD)
        module.startScan(mac)
        // The predicate compares by identity, so passing the map from an earlier read skips it and
        // waits for a fresh details event; with after null, the first details event matches.
        return js.await("beaconDetailsReceived") { it !== after } as ReadableMap
    }

    /**
     * The bridge hands numbers back as Double, so they are turned to Int to match the expected Int
     * literals; for example, -59.0 becomes -59.
     */
    private fun slots(details: ReadableMap) = details.getArray("data")!!.let { data ->
        (0 until data.size()).map { data.getMap(it)!!.toHashMap().mapValues { (_, v) -> if (v is Double) v.toInt() else v } }
    }

    @Test
    fun readsTheBeaconsIBeaconSlots() {
        StandInBeacon(seed).advertise()
        val details = read()
        assertEquals(mac, details.getString("macAddress"))
        // Two iBeacon slots come back, indexed 0 and 2, and each slot carries the MAC it was read
        // from.
        assertEquals(
            listOf(
                mapOf("slot" to 0, "uuid" to "1F0E2D3C-4B5A-6978-8796-A5B4C3D2E1F0", "major" to 10, "minor" to 1,
                    "rssi" to -59, "advTxPower" to 0, "advInterval" to 1000, "macAddress" to mac),
                mapOf("slot" to 2, "uuid" to "00112233-4455-6677-8899-AABBCCDDEEFF", "major" to 10, "minor" to 2,
                    "rssi" to -65, "advTxPower" to -4, "advInterval" to 2000, "macAddress" to mac)),
            slots(details))
        // The details can arrive before the connection closes, so the full status sequence is
        // compared only once DISCONNECTED has been sent.
        js.await("beaconConnectionStatusUpdated") { it == "DISCONNECTED" }
        assertEquals(listOf("CONNECTING", "CONNECTED", "PASSWORDVALIDATING", "READINGFEATURE", "READINGFRAMES", "COMPLETED", "DISCONNECTED"), statuses())
    }

    @Test
    fun writesASlotThatTheNextReadShows() {
        StandInBeacon(seed).advertise()
        val first = read()
        module.configBeacon(ReactHost.map("""{"slot": 2, "uuid": "0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9", "major": 7, "minor": 8, "advInterval": 900, "rssi": -70, "advTxPower": 3}"""))
        val status = js.await("beaconConfigStatusUpdated") as ReadableMap
        // Success means status true with a null error; comparing them as one pair puts both values
        // in a single failure message.
        assertEquals(true to null, status.getBoolean("status") to status.getString("error"))
        // Two seconds of looper time pass after the write is confirmed, before the second connect
        // and scan begin.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // read(first) waits past the first details map, so slot 2 is taken from a second, fresh
        // read of the beacon.
        val slot2 = slots(read(first)).single { it["slot"] == 2 }
        assertEquals(listOf("0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9", 7, 8, 900, -70, 3),
            listOf("uuid", "major", "minor", "advInterval", "rssi", "advTxPower").map { slot2[it] })
    }

    @Test
    fun reportsPeripheralNotFoundWhenTheScanEndsWithoutTheMac() {
        // The beacon advertises under a MAC other than mac, so the scan never finds its target.
        StandInBeacon(seed.deepCopy().apply { addProperty("mac", "02:B3:AC:00:99:99") }).advertise()
        module.config(BuildConfig.BEACON_PASSWORD)
        module.startScan(mac)
        // Fifteen seconds of looper time is long enough for the module's scan timeout to fire, and
        // the only status sent is PERIPHERALNOTFOUND.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(listOf("PERIPHERALNOTFOUND"), statuses())
    }

    @Test
    fun anEarlierScansTimerNeitherCutsShortTheNextScanNorFiresAfterStopScan() {
        StandInBeacon(seed.deepCopy().apply { addProperty("mac", "02:B3:AC:00:99:99") }).advertise()
        module.config(BuildConfig.BEACON_PASSWORD)
        module.startScan(mac)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        module.startScan(mac)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        module.stopScan()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(emptyList<Any>(), statuses())
    }

    @Test
    fun aWrongPasswordFailsTheConnection() {
        // The beacon expects a password other than BEACON_PASSWORD, so validation fails after the
        // connection is made.
        StandInBeacon(seed.deepCopy().apply { addProperty("password", "another password") }).advertise()
        module.config(BuildConfig.BEACON_PASSWORD)
        module.startScan(mac)
        js.await("beaconConnectionStatusUpdated") { it == "DISCONNECTED" }
        assertEquals(listOf("CONNECTING", "CONNECTED", "PASSWORDVALIDATING", "CONNECTFAILED", "DISCONNECTED"), statuses())
        // A failed connection sends no details event at all.
        assertTrue(js.named("beaconDetailsReceived").isEmpty())
    }

    @Test
    fun aSlotTheBeaconRefusesReportsTheError() {
        StandInBeacon(seed).advertise()
        read()
        // The beacon refuses slot 9, and the GATT status it returns appears in the error text.
        module.configBeacon(ReactHost.map("""{"slot": 9}"""))
        val status = js.await("beaconConfigStatusUpdated") as ReadableMap
        assertEquals(false to "writing slot 9 failed, GATT status 3", status.getBoolean("status") to status.getString("error"))
    }
}
