package com.dorritro.access.chirpReaderSdkModule

import android.app.Activity
import android.app.Application
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.host.AndroidKeyStoreProvider
import com.dorritro.access.host.HostPromise
import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.ReactHost
import com.dorritro.access.widget.WidgetUtils
import com.dorritro.stubs.StandInNyxApi
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The reader credential, through ChirpReaderSdk's methods as React Native calls them. */
@RunWith(RobolectricTestRunner::class)
class ReaderCredentialTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var arguments: MockedStatic<Arguments>
    private lateinit var nyx: StandInNyxApi
    private lateinit var context: HostReactContext
    private lateinit var module: ChirpReaderSdkModule

    /**
     * Parses the resource afresh on each call, so change edits only this test's copy.
     */
    private fun seed(change: JsonObject.() -> Unit = {}): JsonObject =
        JsonParser.parseString(javaClass.getResource("/reader.json")!!.readText()).asJsonObject["nyxApi"].asJsonObject
            .apply(change)

    /**
     * Everything the module relies on is in place before setupSdk runs, since setupSdk is the call
     * that reaches the server.
     */
    private fun start(nyxSeed: JsonObject = seed(), userId: String = "user-1") {
        AndroidKeyStoreProvider.install()
        WidgetUtils.setChirpUserId(app, userId)
        arguments = ReactHost.javaOnlyArguments()
        nyx = StandInNyxApi(nyxSeed)
        System.setProperty("access.nyxApiUrl", nyx.start())
        context = HostReactContext(app)
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        module = ChirpReaderSdkModule(context).apply { initialize() }
        module.setupSdk(ReactHost.map("""{"environment": "production"}"""))
    }

    /**
     * Waits for the first credentialStatus event, whichever way it turns out.
     */
    private fun status() = context.await("credentialStatus") as ReadableMap

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(module)
        nyx.close()
        arguments.close()
    }

    @Test
    fun setupSdkRegistersFetchesAndReportsTheCredential() {
        start()
        val status = status()
        assertTrue(status.getBoolean("loaded"))
        assertEquals("40017", status.getString("credential"))
        // The promise resolves with the same credential string that the status event reported.
        assertEquals("40017", HostPromise().also { module.getCredential(it) }.await().value)
    }

    @Test
    fun withoutASignedInUserNoStoreIsMade() {
        start(userId = "")
        // An empty user id means no SecureStore is created at all.
        assertFalse(SecureStore.exists(app))
    }

    @Test
    fun removeCredentialClearsTheStore() {
        start()
        // Waiting for the status first makes the removal run after the credential has been stored.
        status()
        assertEquals(true, HostPromise().also { module.removeCredential(it) }.await().value)
        // After removal, getCredential resolves with an empty string rather than rejecting.
        assertEquals("", HostPromise().also { module.getCredential(it) }.await().value)
        // Reloading from the app's storage shows that the removal reached storage, not just
        // memory.
        Credential.loadup(app)
        assertFalse(Credential.exists())
    }

    @Test
    fun aServerErrorIsReported() {
        start(seed { addProperty("maxDevices", 0) })
        val status = status()
        assertFalse(status.getBoolean("loaded"))
        assertEquals("Failed to register credential", status.getString("error"))
    }

    @Test
    fun aMalformedRefreshIsNotCommitted() {
        // A malformed metadata field gives the same error as a refusal, and no credential is left
        // in storage.
        start(seed { addProperty("metadata", "not hex") })
        assertEquals("Failed to register credential", status().getString("error"))
        Credential.loadup(app)
        assertFalse(Credential.exists())
    }
}
