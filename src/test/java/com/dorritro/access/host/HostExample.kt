package com.dorritro.access.host

import android.Manifest
import android.app.Activity
import android.app.Service
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorritro.access.MainApplication
import com.dorritro.access.R
import com.dorritro.access.spaceshipModule.SpaceshipService
import com.dorritro.access.widget.ChirpWidgetService
import com.dorritro.stubs.GraphQLServer
import com.dorritro.stubs.ImageServer
import com.dorritro.stubs.LockRestServer
import com.dorritro.stubs.ShadowAugustLockProtocol
import com.dorritro.stubs.StandInLock
import com.dorritro.stubs.StandInBeacon
import com.dorritro.stubs.StandInNyxApi
import com.dorritro.stubs.StandInReader
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.service.ScanJob
import org.altbeacon.beacon.simulator.StaticBeaconSimulator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host example: React Native's part, played from a file of calls, since JS cannot run here.
 * It is no test (no *Test name, so `mvn test` leaves it out); the README's start command runs it:
 *
 *     mvn -B -q test -Dtest=HostExample -Dcalls=examples/calls.json -Ddata=examples/data.json
 *
 * It starts the stand-ins seeded from the data file, boots MainApplication, takes the packages
 * from its ReactNativeHost and creates their modules as React Native does, seeds the preferences
 * JS would write, then plays each step of the calls file, printing every promise result, every
 * event sent to JS and what each widget shows. Android's part is played too: services the app
 * starts or stops are created or destroyed, the launcher places widgets, a reader taps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAugustLockProtocol::class, ShadowArguments::class],
    instrumentedPackages = ["com.bradalia.ble2.proto", "com.facebook.react.bridge.Arguments"])
class HostExample {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * The data file's path comes from the data system property, with a default relative to the
     * working directory.
     */
    private val data = JsonParser.parseString(File(System.getProperty("data", "examples/data.json")).readText()).asJsonObject
    private val closers = mutableListOf<AutoCloseable>()
    /**
     * Keyed by service class name, so a second start reaches the existing controller instead of
     * creating another.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Provider class name to the widget id it was placed under; broadcast attaches all of these
     * ids.
     */
    private val widgetIds = mutableMapOf<String, Int>()
    private var reader: StandInReader? = null
    /**
     * Built at the first beacon step, so the beacon seed is read only by a calls file that uses
     * it.
     */
    private val beacon by lazy { StandInBeacon(data.getAsJsonObject("beacon")) }

    private fun say(line: String) = println("[host] $line")

    @Test
    fun play() {
        // Servers start and their system properties are set before the modules are created, and
        // preferences are seeded before anything reads them.
        startStandIns()
        data.getAsJsonObject("preferences")?.let(::seedPreferences)
        AndroidKeyStoreProvider.install()
        // Permissions, the network, Bluetooth, ranging and NFC are all set before the context and
        // modules exist, so their start-up checks see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        onlineOverWifi(app)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        beaconRanging()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)

        val context = HostReactContext(app)
        val lastShown = mutableMapOf<String, String>()
        // put returns the previous text for that event name, so only a change prints; for example,
        // A, A, B, A prints A, B, A.
        context.onEvent = { // a repeat of an event's last data (readers listed each second) is not printed again
            if (lastShown.put(it.name, "${it.data}") != "${it.data}") say("event ${it.name} ${it.data}")
        }
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val modules = createModules(app, context)
        say("MainApplication started; modules: ${modules.keys}")
        val calls = JsonParser.parseString(File(System.getProperty("calls", "examples/calls.json")).readText()).asJsonArray
        for (step in calls) play(step.asJsonObject, modules)
        // Services are destroyed first, then each server is closed in the order it was started.
        services.values.forEach { it.destroy() }
        closers.forEach { it.close() }
    }

    /** Each server the app calls, on 127.0.0.1, and the settings that point the app at it. */
    private fun startStandIns() {
        data.getAsJsonObject("graphql")?.let { seed ->
            val server = GraphQLServer(seed).also { closers += it }
            System.setProperty("access.graphqlUrl", server.url())
            // The app's GraphQL client is reset once the new URL is set, so it is built against
            // the local server.
            app.resetApolloClient()
        }
        data.getAsJsonObject("images")?.let { seed ->
            val server = ImageServer(seed).also { closers += it }
            System.setProperty("access.imageBaseUrl", server.baseUrl())
            System.setProperty("access.pingHost", "127.0.0.1")
        }
        data.getAsJsonObject("lockServer")?.let { seed ->
            val server = LockRestServer(seed).also { closers += it }
            System.setProperty("access.augustApiRoot", server.url)
            // the lock SDK's release build takes https roots only and pins its maker's key
            System.setProperty("access.lockSdkDebug", "true")
        }
        // Locks only advertise; they have nothing to close.
        data.getAsJsonArray("locks")?.forEach { StandInLock(it.asJsonObject).advertise() }
        data.getAsJsonObject("nyxApi")?.let { seed ->
            val server = StandInNyxApi(seed).also { closers += it }
            System.setProperty("access.nyxApiUrl", server.start())
        }
    }

    /**
     * Keys in a step take effect in a fixed order, whatever their order in the file: the wait, 0.5
     * s by default, always runs before show. A step holding both call and show therefore prints
     * the widget after the call has had time to act.
     */
    private fun play(step: JsonObject, modules: Map<String, NativeModule>) {
        step["note"]?.let { say("-- ${it.asString}") }
        step["nearbyBeacons"]?.let { nearbyBeacons(it.asJsonArray) }
        step["call"]?.let { call(it.asString, step.getAsJsonArray("args") ?: JsonArray(), modules) }
        // commit writes synchronously, so the clear is done before the next key is handled.
        step["clearPreferences"]?.let { app.getSharedPreferences(it.asString, Context.MODE_PRIVATE).edit().clear().commit(); say("JS clears ${it.asString}") }
        step["broadcast"]?.let { broadcast(it.asJsonObject) }
        step["beacon"]?.let { beacon.advertise(); say("a beacon advertises") }
        step["reader"]?.let { readerStep(it.asString) }
        // Six rounds of scan jobs with 2 s of looper time each, about 12 s plus the sleeps between
        // jobs.
        if (step["scanJobs"]?.asBoolean == true) runScanJobs(app) { runLooper(2.0) }
        runLooper(step["wait"]?.asDouble ?: 0.5)
        step["show"]?.let { showWidget(it.asString) }
    }

    private fun call(name: String, args: JsonArray, modules: Map<String, NativeModule>) {
        // The name must contain a dot: "ChirpReaderSdk.setupSdk" gives the module ChirpReaderSdk
        // and the method setupSdk, and only the first dot splits.
        val (moduleName, methodName) = name.split(".", limit = 2)
        val module = modules[moduleName] ?: return say("$name: no module $moduleName")
        // The first public method with this name and @ReactMethod is used, so among overloads only
        // one is reachable.
        val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: return say("$name: no @ReactMethod $methodName")
        var promise: HostPromise? = null
        // Arguments follow parameter positions, including those of Promise and Callback: for (map,
        // promise), args[0] fills the map and any args[1] is ignored.
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Promise::class.java -> HostPromise().also { promise = it }
                Callback::class.java -> Callback { results -> say("$name callback ${results.toList()}") }
                else -> fromJson(if (i < args.size()) args[i] else null, type)
            }
        }
        say("call $name $args")
        // Exceptions the method throws are printed and play carries on; other reflection failures
        // end the run.
        try {
            method.invoke(module, *values.toTypedArray())
        } catch (e: java.lang.reflect.InvocationTargetException) {
            say("$name threw ${e.targetException}")
        }
        // Services the method started are created before the promise is awaited, so they can take
        // part in the answer.
        runServices()
        promise?.let {
            // A promise still pending after 30 s is reported, and the run moves on to the next
            // step.
            if (runCatching { it.await(30) }.isFailure) say("$name: no answer within 30 s")
            else say(if (it.rejected == null) "$name resolved ${it.value}" else "$name rejected ${it.rejected}")
        }
    }

    private fun fromJson(value: JsonElement?, type: Class<*>): Any? = when {
        // A missing or null argument becomes false for a primitive boolean, 0 for other
        // primitives, and null otherwise; invoke widens that Int 0 for long, float or double
        // parameters.
        value == null || value.isJsonNull -> if (type == Boolean::class.javaPrimitiveType) false else if (type.isPrimitive) 0 else null
        type == String::class.java -> value.asString
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value.asBoolean
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.asInt
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> value.asDouble
        // Maps and arrays pass through their JSON text into the host's bridge types.
        type == ReadableMap::class.java -> ReactHost.map(value.toString())
        type == ReadableArray::class.java -> BridgeArray(value.toString())
        else -> error("unsupported argument type $type")
    }

    /** Android's part: creates the services the app started and destroys those it stopped. */
    private fun runServices() {
        val seen = mutableListOf<Intent>()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            // Robolectric lists a bound intent among the started ones; Android does not start on bind
            if (seen.any { it === started }) continue else seen += started
            // The class is loaded from the intent's component name, so every started intent must
            // name its component.
            val name = started.component!!.className
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Service>
            // A service already created gets each new intent through onStartCommand on the same
            // instance, as repeated starts do on Android.
            services.getOrPut(name) { Robolectric.buildService(cls, started).create() }.withIntent(started).startCommand(0, 1)
            say("service ${cls.simpleName} started")
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            // A stop for a service that was never created is only printed.
            services.remove(stopped.component!!.className)?.destroy()
            say("service ${stopped.component!!.shortClassName} stopped")
        }
    }

    private fun readerStep(action: String) {
        // The reader is created at the first reader step, and reused and closed with the servers
        // after that; an unknown action does nothing.
        val reader = reader ?: StandInReader(data.getAsJsonObject("reader")).also { reader = it; closers += it }
        when (action) {
            "tap" -> {
                // Each tap uses a newly created NfcService.
                val nfc = Robolectric.buildService(Class.forName("com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.NfcService") as Class<HostApduService>).create().get()
                val answers = reader.tap(nfc)
                // Prints the last answer as two-digit hex bytes; for example, 0x0A and 0xFF print
                // as "0AFF".
                say("a reader taps over NFC; last answer ${answers.lastOrNull()?.joinToString("") { "%02X".format(it) }}; grants ${reader.grants.size}")
            }
            "advertise" -> { reader.advertise(); say("a reader advertises over BLE") }
            "grants" -> say("the reader granted ${reader.grants.map { it.key }}, refused ${reader.refusals}")
        }
    }

    private fun broadcast(spec: JsonObject) {
        // "<package>" in the action is replaced by the app's package name.
        val action = spec["action"].asString.replace("<package>", app.packageName)
        val intent = Intent(action)
        spec["widget"]?.let { intent.component = ComponentName(app.packageName, "${app.packageName}.widget.${it.asString}") }
        spec.getAsJsonObject("extras")?.entrySet()?.forEach { (key, v) ->
            if (v.asJsonPrimitive.isNumber) intent.putExtra(key, v.asInt) else intent.putExtra(key, v.asString)
        }
        // The ids of every placed widget are attached, and none when no widget has been placed
        // yet.
        widgetIds.values.toIntArray().takeIf { it.isNotEmpty() }?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, it) }
        say("broadcast $action")
        app.sendBroadcast(intent)
        // Idling delivers the broadcast to its receivers, and services they start are then
        // created.
        ShadowLooper.idleMainLooper()
        runServices()
    }

    /** Places the widget as a launcher would (once), then prints what it shows and its rows. */
    private fun showWidget(providerName: String) {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // A provider is placed only at its first show; later shows reuse its id.
        val id = widgetIds.getOrPut(providerName) {
            @Suppress("UNCHECKED_CAST")
            val provider = Class.forName("${app.packageName}.widget.$providerName") as Class<out AppWidgetProvider>
            val layout = if (providerName == "ChirpSmartFobWidget") R.layout.chirp_smart_fob_widget else R.layout.chirp_widget
            // Two seconds of running let the new widget finish its first update before it is read.
            manager.createWidget(provider, layout).also { runLooper(2.0) }
        }
        say("widget $providerName shows: ${texts(manager.getViewFor(id))}")
        // Only this provider's rows are printed; they come from a freshly created
        // ChirpWidgetService factory, with each row applied into a FrameLayout.
        if (providerName == "ChirpAppWidgetProvider") {
            val factory = Robolectric.buildService(ChirpWidgetService::class.java).create().get().onGetViewFactory(Intent())
            factory.onDataSetChanged()
            for (i in 0 until factory.count) say("  row: ${texts(factory.getViewAt(i).apply(app, FrameLayout(app)))}")
        }
    }

    /**
     * Walks depth first, skipping any view not VISIBLE along with its children, and dropping empty
     * texts.
     */
    private fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun seedPreferences(prefs: JsonObject) = prefs.entrySet().forEach { (file, values) ->
        val editor = app.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        values.asJsonObject.entrySet().forEach { (key, v) ->
            if (v.asJsonPrimitive.isBoolean) editor.putBoolean(key, v.asBoolean) else editor.putString(key, v.asString)
        }
        editor.commit()
    }

    /**
     * What Android and a debuggable build give AltBeacon: its beacon simulator (AltBeacon's own hook,
     * honoured in debuggable apps), the scan jobs' ids from the manifest, and the hands-free
     * service ready to be bound, as Android binds it.
     */
    private fun beaconRanging() {
        // The debuggable flag is what makes AltBeacon honour the simulator set in nearbyBeacons.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ScanJob.setOverrideImmediateScanJobId(208352939)
        ScanJob.setOverridePeriodicScanJobId(208352940)
        // Created here and stored in services, so a later start by the app reuses this instance
        // and bindService returns its binder.
        val spaceship = Robolectric.buildService(SpaceshipService::class.java).create()
        services[SpaceshipService::class.java.name] = spaceship
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SpaceshipService::class.java), spaceship.get().onBind(Intent()))
    }

    /** The iBeacons the phone hears from now on, through AltBeacon's simulator. */
    private fun nearbyBeacons(heard: JsonArray) {
        // Each call replaces the whole set of beacons heard; every beacon gets the same TxPower,
        // manufacturer and type code, with only its ids and RSSI taken from the step.
        BeaconManager.setBeaconSimulator(StaticBeaconSimulator().apply {
            beacons = heard.map { it.asJsonObject }.map {
                Beacon.Builder().setId1(it["uuid"].asString).setId2(it["major"].asString).setId3(it["minor"].asString)
                    .setRssi(it["rssi"].asInt).setTxPower(-59).setManufacturer(0x0118).setBeaconTypeCode(0xbeac).build()
            }
        })
        say("the phone hears beacons $heard")
    }

    /** Lets the app run for that long, its clock moving with real time, as on a device. */
    private fun runLooper(seconds: Double) {
        // Each pass idles the looper for 10 ms, runs services and sleeps 10 ms; the do-while
        // always makes one pass, so 0 s still runs once and 0.5 s makes about 25 passes.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            runServices()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
