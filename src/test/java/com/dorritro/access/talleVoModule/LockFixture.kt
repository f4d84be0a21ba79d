package com.dorritro.access.talleVoModule

import android.Manifest
import com.dorritro.access.host.HostPromise
import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.onlineOverWifi
import com.dorritro.access.host.ReactHost
import com.dorritro.stubs.LockRestServer
import com.dorritro.stubs.StandInLock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tallevo.ble2.AugustBluetoothManager
import org.junit.rules.ExternalResource
import org.mockito.MockedStatic
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

const val FRONT = "6D0F3A1C9B2E4F7A8C1D2E3F4A5B6C7D"
const val BACK = "7E1A4B2D0C3F5A8B9D2E3F4A5B6C7D8E"
const val OFFICE = "8F2B5C3E1D4A6B9C0E3F4A5B6C7D8E9F"

/**
 * The TalleVo module tests' shared fixture, the host's side of them: starts the lock stand-ins seeded from
 * lock-stand-ins.json (the REST server, which access.augustApiRoot points at, and the locks, which
 * advertise over Robolectric's Bluetooth), gives the app what an Android device would (Bluetooth
 * on, permissions granted, a validated Wi-Fi network, airplane mode off; the app's start has
 * run androidx.startup's provider, and so TalleVoInitializer), plays React Native, and creates the
 * module as TalleVoPackage does. Robolectric's clock only moves when told, so the waits here move
 * it along with real time: the SDK's timers and delays run as on a device.
 *
 * Test classes using it name ShadowAugustLockProtocol among their shadows and
 * com.bradalia.ble2.proto among the instrumented packages (the native library's stand-in).
 */
class LockFixture : ExternalResource() {
    private val data: JsonObject = JsonParser.parseString(
        LockFixture::class.java.getResource("/lock-stand-ins.json")!!.readText()
    ).asJsonObject
    lateinit var server: LockRestServer
    lateinit var locks: Map<String, StandInLock>
    lateinit var context: HostReactContext
    lateinit var module: TalleVoModule
    private lateinit var arguments: MockedStatic<Arguments>

    override fun before() {
        server = LockRestServer(data["lockServer"].asJsonObject)
        System.setProperty("access.augustApiRoot", server.url)
        // The SDK's release build takes https API roots only (and pins the maker's key): the stand-in
        // is reached as its debug build would reach it.
        System.setProperty("access.lockSdkDebug", "true")
        locks = data["locks"].asJsonArray.map { StandInLock(it.asJsonObject) }.onEach { it.advertise() }.associateBy { it.lockId }

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        onlineOverWifi(app)

        arguments = ReactHost.javaOnlyArguments()
        context = HostReactContext(app)
        module = TalleVoPackage().createNativeModules(context).single() as TalleVoModule
    }

    override fun after() {
        // The SDK's singletons outlive a test: leave its Bluetooth manager idle for the next one.
        TalleVoModule.syncingLocks.clear()
        val manager = AugustBluetoothManager.getInstance()
        if (manager.state.name.startsWith("Connect")) manager.disconnectByDroppingConnection()
        until { manager.state.takeIf { it != AugustBluetoothManager.State.Disconnecting && !it.name.startsWith("Connect") } }
        arguments.close()
        server.close()
    }

    fun token(userId: String): String =
        data["lockServer"].asJsonObject["users"].asJsonArray.map { it.asJsonObject }
            .first { it["id"].asString == userId }["accessToken"].asString

    /** config(accessToken, apiKey) as JS calls it once a user signs in; waits for it to finish. */
    fun configured(userId: String = "u-resident"): TalleVoModule {
        val job = module.config(token(userId), data["lockServer"].asJsonObject["apiKey"].asString)
        until { job.isCompleted.takeIf { it } }
        return module
    }

    /** Runs the main looper and moves the clock with real time until [what] gives a value. */
    fun <T : Any> until(seconds: Long = 30, what: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            what()?.let { return it }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        throw AssertionError("nothing within ${seconds}s; events sent: ${context.events}")
    }

    /** Lets the app run for that long, as a user would wait. */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        until { if (System.currentTimeMillis() >= end) true else null }
    }

    /** The [index]th event of that name sent to JS for the lock. */
    fun event(name: String, lockId: String, index: Int = 0): ReadableMap = until {
        context.named(name).map { it as ReadableMap }.filter { it.getString("lockId") == lockId }.getOrNull(index)
    }

    fun settled(promise: HostPromise): HostPromise {
        until { promise.settled.takeIf { it } }
        return promise
    }

    /** Waits for the role sync connectToLock starts (its time step sets the lock's zone) to finish. */
    fun synced(lockId: String) {
        until { locks.getValue(lockId).timeZone?.takeIf { lockId !in TalleVoModule.syncingLocks } }
    }
}
