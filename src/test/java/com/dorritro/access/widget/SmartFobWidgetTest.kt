/*
 * Tests the smart fob widget through broadcasts into ChirpSmartFobWidget and the text it shows,
 * plus WidgetModule's reload call from JS. The view depends on the sign-in state set through
 * StandIns and on the smartFobMode string in the react-native shared preferences, which fobMode
 * writes. Each step broadcasts, idles or advances the main looper, then reads
 * smartFobWidgetTextView from the widget's current views.
 */
package com.dorritro.access.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.TextView
import android.Manifest
import com.dorritro.access.R
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.BleService
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.host.AndroidKeyStoreProvider
import java.util.concurrent.TimeUnit
import com.dorritro.access.host.HostApplication
import com.dorritro.access.host.HostPromise
import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.StandIns
import com.dorritro.access.host.StandIns.Companion.until
import com.dorritro.access.widgetModule.WidgetModule
import com.dorritro.access.widgetModule.WidgetPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The smart fob widget as the launcher runs it, and WidgetModule as JS calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SmartFobWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var standIns: StandIns
    private var widgetId = 0

    @Before
    fun setUp() {
        standIns = StandIns()
        // The widget is created in setUp, so every test starts with one placed.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ChirpSmartFobWidget::class.java, R.layout.chirp_smart_fob_widget)
    }

    @After
    fun tearDown() = standIns.close()

    /**
     * Null when the current layout has no smartFobWidgetTextView; assertEquals then reports a
     * mismatch.
     */
    private fun shownText() = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
        .findViewById<TextView>(R.id.smartFobWidgetTextView)?.text?.toString()

    private fun fobMode(mode: String) =
        app.getSharedPreferences("react-native", Context.MODE_PRIVATE).edit().putString("smartFobMode", mode).commit()

    /** The system's update broadcast, as the launcher's host sends it. */
    private fun update() {
        // The explicit component routes the update to ChirpSmartFobWidget, and the ids extra names
        // the widget to redraw.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, ChirpSmartFobWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun reloadFromJsBroadcastsAndTheFobViewShows() {
        standIns.signIn(app)
        fobMode("ENABLED")
        // The module comes from WidgetPackage as React Native would create it; the cast fails the
        // test if the first module is anything else.
        val module = WidgetPackage().createNativeModules(HostReactContext(app))[0] as WidgetModule

        val promise = HostPromise()
        module.reload(promise)

        // reload resolves without rejection, and its last broadcast is RELOAD_SMART_FOB_WIDGET
        // addressed to ChirpSmartFobWidget.
        assertNull(promise.await().rejected)
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("RELOAD_SMART_FOB_WIDGET", sent.action)
        assertEquals(ChirpSmartFobWidget::class.java.name, sent.component!!.className)
        until { shownText() == app.getString(R.string.smart_fob_default) }
    }

    @Test
    fun eachStateShowsItsView() {
        update()
        // Before sign-in the widget shows the login text.
        assertEquals(app.getString(R.string.login_text), shownText())

        // Signed in with token-2 instead of the default token, the widget ends on the
        // not-available text.
        standIns.signIn(app, token = "token-2")
        update()
        until { shownText() == app.getString(R.string.smart_fob_not_available) }

        standIns.signIn(app)
        // With the default sign-in and mode DISABLED it shows the disabled text; with ENABLED, as
        // in the reload test, it shows the default text.
        fobMode("DISABLED")
        update()
        until { shownText() == app.getString(R.string.smart_fob_disabled) }
    }

    @Test
    fun theFobButtonRunsBleServiceFor20Seconds() {
        // The key store provider is installed before SecureStore is opened.
        AndroidKeyStoreProvider.install()
        standIns.signIn(app)
        // The credential the reader SDK stored at getCredential, in the store the user id opens.
        SecureStore.initializeStore(app, "user-1".toByteArray())
        // Every Credential field is set before commit writes them to the opened store.
        Credential.deviceId = byteArrayOf(1); Credential.accessKmd = byteArrayOf(2); Credential.accessCp = byteArrayOf(3)
        Credential.keysetKmd = byteArrayOf(4); Credential.keysetCp = byteArrayOf(5); Credential.metadata = byteArrayOf(6)
        Credential.cardDisplay = "0042"
        Credential.commit(app)
        // Fine location is granted before the button broadcast, and the service start is expected
        // with it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        app.sendBroadcast(Intent("START_SMART_FOB_BLE_SERVICE", null, app, ChirpSmartFobWidget::class.java))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        assertEquals(BleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // One second in, the text shows the scanning label with 19 left, so the countdown starts
        // at 20 and ticks once a second.
        assertEquals(app.getString(R.string.smart_fob_is_scanning) + " 19", shownText())
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        // After 20 more seconds BleService has been stopped and the default text is back.
        assertEquals(BleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.smart_fob_default), shownText())
    }
}
