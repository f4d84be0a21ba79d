package com.dorritro.access.host

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.mockito.MockedStatic
import org.mockito.Mockito
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/*
 * React Native's part, played by the host under Robolectric: JS cannot run here, so these classes
 * stand where the JS runtime and React Native's native libraries would be. They are the host's,
 * not the app's: Java-only maps for Arguments, events to JS recorded, promises recorded.
 */

/** An event the app sent to JS through RCTDeviceEventEmitter. */
data class JsEvent(val name: String, val data: Any?)

/** The context React Native hands to the modules; records every event sent to JS. */
class HostReactContext(app: Application) : ReactApplicationContext(app) {
    val events = CopyOnWriteArrayList<JsEvent>()
    var onEvent: ((JsEvent) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") {
                val event = JsEvent(args[0] as String, args.getOrNull(1))
                events.add(event)
                onEvent?.invoke(event)
            }
            null
        } as T

    override fun hasActiveReactInstance() = true

    @Deprecated("as React Native's")
    override fun hasActiveCatalystInstance() = true

    fun named(name: String): List<Any?> = events.filter { it.name == name }.map { it.data }

    /** Waits until an event of that name (matching the test, if given) has been sent. */
    fun await(name: String, seconds: Long = 10, test: (Any?) -> Boolean = { true }): Any? {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            events.firstOrNull { it.name == name && test(it.data) }?.let { return it.data }
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        throw AssertionError("no event $name within ${seconds}s; sent: $events")
    }
}

/** A promise as JS holds it: records the one answer it gets. */
class HostPromise : Promise {
    private val done = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var rejected: String? = null
    @Volatile var settled = false

    private fun settle(resolved: Any?, rejection: String?) {
        if (settled) return
        value = resolved; rejected = rejection; settled = true
        done.countDown()
    }

    /** Waits for the answer, running the main looper meanwhile; the answer or the rejection. */
    fun await(seconds: Long = 10): HostPromise {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            if (System.currentTimeMillis() > deadline) throw AssertionError("promise not settled within ${seconds}s")
        }
        return this
    }

    override fun resolve(value: Any?) = settle(value, null)
    override fun reject(code: String?, message: String?) = settle(null, "$code: $message")
    override fun reject(code: String?, throwable: Throwable?) = settle(null, "$code: ${throwable?.message}")
    override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, "$code: $message")
    override fun reject(throwable: Throwable?) = settle(null, "${throwable?.message}")
    override fun reject(throwable: Throwable?, userInfo: WritableMap) = settle(null, "${throwable?.message}")
    override fun reject(code: String?, userInfo: WritableMap) = settle(null, "$code")
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = settle(null, "$code: ${throwable?.message}")
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(null, "$code: $message")
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap) = settle(null, "$code: $message")
    @Deprecated("as React Native's")
    override fun reject(message: String?) = settle(null, message)
}

object ReactHost {
    /**
     * Arguments.createMap/createArray need React Native's native library; the host answers them
     * with Java-only maps. Close the returned mock after the test.
     */
    fun javaOnlyArguments(): MockedStatic<Arguments> {
        val mock = Mockito.mockStatic(Arguments::class.java)
        mock.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        mock.`when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
        return mock
    }

    /** Arguments from JS: a JSON object as React Native's bridge hands it to a @ReactMethod. */
    fun map(json: String): JavaOnlyMap = toJs(org.json.JSONObject(json)) as JavaOnlyMap

    fun array(json: String): JavaOnlyArray = toJs(org.json.JSONArray(json)) as JavaOnlyArray

    private fun toJs(value: Any?): Any? = when (value) {
        is org.json.JSONObject -> JavaOnlyMap().also { map ->
            value.keys().forEach { key ->
                when (val v = toJs(value.get(key))) {
                    null -> map.putNull(key)
                    is Boolean -> map.putBoolean(key, v)
                    is Int -> map.putInt(key, v)
                    is Number -> map.putDouble(key, v.toDouble())
                    is String -> map.putString(key, v)
                    is JavaOnlyMap -> map.putMap(key, v)
                    is JavaOnlyArray -> map.putArray(key, v)
                }
            }
        }
        is org.json.JSONArray -> JavaOnlyArray().also { array ->
            for (i in 0 until value.length()) {
                when (val v = toJs(value.get(i))) {
                    null -> array.pushNull()
                    is Boolean -> array.pushBoolean(v)
                    is Int -> array.pushInt(v)
                    is Number -> array.pushDouble(v.toDouble())
                    is String -> array.pushString(v)
                    is JavaOnlyMap -> array.pushMap(v)
                    is JavaOnlyArray -> array.pushArray(v)
                }
            }
        }
        org.json.JSONObject.NULL -> null
        else -> value
    }
}

/**
 * The application as Robolectric starts it for the app's own code (robolectric.properties):
 * MainApplication, with SoLoader put in test mode first, since its init throws under Robolectric;
 * and, as Android does before Application.onCreate, the manifest's content provider made:
 * androidx.startup's, which runs TalleVoInitializer (Robolectric makes none by itself).
 */
class HostApplication : com.dorritro.access.MainApplication() {
    override fun onCreate() {
        com.facebook.soloader.SoLoader.setInTestMode()
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}

/**
 * What React Native does with the app's ReactNativeHost when its instance starts: takes the
 * packages the host lists, creates each package's native modules on the context and initializes
 * them. A TurboReactPackage (React Native's own main package) has its modules made lazily, on JS's
 * first use: the host only lists them. Gives the modules by their JS names.
 */
fun createModules(app: com.dorritro.access.MainApplication, context: ReactApplicationContext): Map<String, com.facebook.react.bridge.NativeModule> {
    val getPackages = com.facebook.react.ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<com.facebook.react.ReactPackage>
    return packages.filter { it !is com.facebook.react.TurboReactPackage }
        .flatMap { it.createNativeModules(context) }.onEach { it.initialize() }.associateBy { it.name }
}

/**
 * An array from JS as React Native's bridge hands it to a @ReactMethod: like ReadableNativeArray,
 * its toArrayList gives nested objects as HashMap and nested arrays as ArrayList.
 */
class BridgeArray(json: String) : JavaOnlyArray() {
    init {
        ReactHost.array(json).toArrayList().forEach {
            when (it) {
                null -> pushNull()
                is Boolean -> pushBoolean(it)
                is Double -> pushDouble(it)
                is String -> pushString(it)
                is JavaOnlyMap -> pushMap(it)
                is JavaOnlyArray -> pushArray(it)
            }
        }
    }

    override fun toArrayList(): ArrayList<Any?> = ArrayList(super.toArrayList().map(::native))

    private fun native(value: Any?): Any? = when (value) {
        is JavaOnlyMap -> HashMap(value.toHashMap().mapValues { native(it.value) })
        is JavaOnlyArray -> ArrayList(value.toArrayList().map(::native))
        else -> value
    }
}

/**
 * Arguments.createMap/createArray answered with Java-only maps on every thread (the static mock of
 * ReactHost.javaOnlyArguments() holds only on the thread that opened it): a Robolectric shadow,
 * for tests whose modules build maps on other threads. Use with
 * `@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge.Arguments"])`.
 */
@org.robolectric.annotation.Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @org.robolectric.annotation.Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @org.robolectric.annotation.Implementation
        fun createArray(): com.facebook.react.bridge.WritableArray = JavaOnlyArray()
    }
}
