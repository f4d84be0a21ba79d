/*
 * Presents the issued credential to a StandInReader over NFC and over BLE, driving the flow
 * through ChirpReaderSdkModule. setUp enables NFC and Bluetooth and starts a StandInNyxApi before
 * the module is created. Each test then calls issueCredential, so that a credential exists before
 * any reader is involved. The test class subscribes to the default EventBus and records each
 * UiEvent's state; BLE tests poll those states in waitFor while idling the main looper in real
 * time. A BleService the module asks Android for is started by hand from Robolectric's queue of
 * started services.
 */
package com.dorritro.access.chirpReaderSdkModule

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.BleService
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.NfcService
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.UiEvent
import com.dorritro.access.host.AndroidKeyStoreProvider
import com.dorritro.access.host.HostPromise
import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.ReactHost
import com.dorritro.access.widget.WidgetUtils
import com.dorritro.stubs.StandInNyxApi
import com.dorritro.stubs.StandInReader
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.CopyOnWriteArrayList

/** Presenting the credential to a reader over NFC and BLE, from ChirpReaderSdk's methods. */
@RunWith(RobolectricTestRunner::class)
class ReaderTransactionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val data = JsonParser.parseString(javaClass.getResource("/reader.json")!!.readText()).asJsonObject
    private lateinit var arguments: MockedStatic<Arguments>
    private lateinit var nyx: StandInNyxApi
    private lateinit var context: HostReactContext
    private lateinit var module: ChirpReaderSdkModule
    /**
     * Set only by the tests that build a reader, and closed in tearDown when present.
     */
    private var reader: StandInReader? = null
    private var bleService: ServiceController<BleService>? = null
    /**
     * EventBus delivers on the posting thread by default, so states may be added from another
     * thread while waitFor reads them; a copy-on-write list needs no locking for that.
     */
    private val uiStates = CopyOnWriteArrayList<UiState>()

    @Subscribe
    fun onUiEvent(event: UiEvent) {
        uiStates.add(event.state)
    }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        arguments = ReactHost.javaOnlyArguments()
        nyx = StandInNyxApi(data["nyxApi"].asJsonObject)
        System.setProperty("access.nyxApiUrl", nyx.start())
        // The NFC feature and hardware, and an enabled Bluetooth adapter, are set before the
        // module is created and initialized.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Registered before the module exists, so no UiEvent the module posts is missed.
        EventBus.getDefault().register(this)
        context = HostReactContext(app)
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        module = ChirpReaderSdkModule(context).apply { initialize() }
    }

    @After
    fun tearDown() {
        reader?.close()
        bleService?.destroy()
        EventBus.getDefault().unregister(module)
        EventBus.getDefault().unregister(this)
        nyx.close()
        arguments.close()
    }

    /** The credential issued and loaded, as JS sets the SDK up. */
    private fun issueCredential() {
        WidgetUtils.setChirpUserId(app, "user-1")
        module.setupSdk(ReactHost.map("""{"environment": "production"}"""))
        assertTrue((context.await("credentialStatus") as ReadableMap).getBoolean("loaded"))
    }

    /**
     * Copies the reader seed before change edits it, and keeps the reader for tearDown and for the
     * assertions.
     */
    private fun reader(change: JsonObject.() -> Unit = {}) =
        StandInReader(data["reader"].asJsonObject.deepCopy().apply(change)).also { reader = it }

    /** Android starts the BleService the module asked for. */
    private fun startBleService() {
        // Pops the next service start that the module requested, checks that it is BleService, and
        // runs create and startCommand with that intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(BleService::class.java.name, intent.component!!.className)
        bleService = Robolectric.buildService(BleService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls in real time, each pass idling the main looper and then sleeping 20 ms; the default 15
     * s is roughly 750 passes before the assertion fails.
     */
    private fun waitFor(seconds: Long = 15, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("not within ${seconds}s", System.currentTimeMillis() < deadline)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * The final answer that these tests count as the reader accepting the credential.
     */
    private val ok = listOf(0x90.toByte(), 0)

    @Test
    fun anNfcReaderAcceptsTheIssuedCredential() {
        issueCredential()
        // The reader feeds its commands to a freshly created NfcService and collects each answer.
        val answers = reader().tap(Robolectric.buildService(NfcService::class.java).create().get())
        assertEquals(ok, answers.last().toList())
        // One tap leads to exactly one grant.
        assertEquals(1, reader!!.grants.size)
    }

    @Test
    fun anNfcReaderRefusesAnotherCredentialAndADisabledServiceAnswersNothing() {
        issueCredential()
        val stranger = reader { add("keys", JsonObject().apply { addProperty("access", "00".repeat(32)) }) }
        val nfc = Robolectric.buildService(NfcService::class.java).create().get()
        // The final answer this reader gives when it refuses, and one refusal is counted.
        assertEquals(listOf(0x6f.toByte(), 0), stranger.tap(nfc).last().toList())
        assertEquals(1, stranger.refusals)

        assertEquals(true, HostPromise().also { module.disableService(it) }.await().value)
        // Once the service is disabled, the same tap gets a single empty answer.
        assertEquals(listOf(0), stranger.tap(nfc).map { it.size })
    }

    @Test
    fun aBleReaderIsListedAndTheTransactionCompletes() {
        // Fine location is granted before the credential is issued; without it, as the last test
        // shows, no BleService is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        issueCredential()
        startBleService()
        reader().advertise()
        // Waits until the nearbyReaders event lists the advertised reader's identifier.
        context.await("nearbyReaders") {
            (it as ReadableMap).getArray("rIdentifiers")!!.toArrayList().contains("5630366f77409a8e")
        }
        waitFor { UiState.BLE_SUCCESS in uiStates }
        assertEquals(listOf("access"), reader!!.grants.map { it.key })

        // Disabling BLE shows up as a stop request for BleService in Robolectric's queue.
        module.disableBleService()
        assertEquals(BleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aBleReaderWithoutTheAccessKeyFallsBackToTheKeyset() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        issueCredential()
        startBleService()
        // This reader holds only the keyset key, so it refuses the access key at least once and
        // then grants only keyset.
        reader { add("keys", JsonObject().apply { add("keyset", data["reader"].asJsonObject["keys"].asJsonObject["keyset"]) }) }
            .advertise()
        waitFor { UiState.BLE_SUCCESS in uiStates }
        assertTrue(reader!!.refusals >= 1)
        assertEquals(setOf("keyset"), reader!!.grants.map { it.key }.toSet())
    }

    @Test
    fun withoutLocationPermissionBleServiceStaysStopped() {
        issueCredential()
        // Without location permission, the module requests no service, and BleService does not
        // report itself running.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(BleService.isRunning)
    }
}
