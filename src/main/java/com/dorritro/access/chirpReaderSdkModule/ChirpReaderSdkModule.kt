/*
 * Bridges a native reader SDK to React Native. JS calls setupSdk, which opens the secure store
 * with the signed-in user's id as PIN and loads the stored identity, credential, range and server
 * data. If there is no credential, or its display text is empty, it asks NyxApi to register. The
 * EventBus handlers then turn REGISTER into a refresh, and turn REFRESH or ERROR into a
 * "credentialStatus" event. Once a credential is loaded, startReaderService registers NFC and
 * starts or stops the BLE service based on fine-location permission. EventBus registration lasts
 * from initialize to invalidate.
 */
package com.dorritro.access.chirpReaderSdkModule

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.api.NyxApi
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.api.NyxApiEvent
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.api.NyxApiEventType
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.BleService
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.NfcService
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Identity
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.ReadRange
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.ServerIdentity
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.BtLatch
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.BtLatchType
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.UiEvent
import com.dorritro.access.widget.WidgetUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.galvavel.leafble.WlNfc
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

public class ChirpReaderSdkModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
    /**
     * Intent from the last BLE service start. It stays null until startBleService runs, and
     * stopBleService builds an equivalent intent when it is null.
     */
    var serviceIntent: Intent? = null

    companion object {
      /**
       * Shared by every module instance. setupSdk only ever switches it to DEVELOPMENT, so once
       * set it stays that way for the rest of the process.
       */
      var env: Environment = Environment.PRODUCTION
    }
    override fun initialize() {
      super.initialize()

      // Subscribes onUiEvent and onNyxApiEvent. invalidate removes the subscription so a torn-down
      // module stops receiving events.
      EventBus.getDefault().register(this)
    }

    override fun invalidate() {
      if (EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().unregister(this)
      }
      super.invalidate()
    }

    /**
     * Emits on the JS device event emitter. Each caller builds a fresh WritableMap for every emit.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
    }

    // called when the UI needs to know something
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUiEvent(event: UiEvent) {
      // Only NEARBY_READERS reaches JS, as "nearbyReaders" with the reader identifiers as a string
      // array. Every other state is dropped. ThreadMode.MAIN delivers these calls on the main
      // thread.
      when (event.state) {
        UiState.NEARBY_READERS -> {
          val params = Arguments.createMap()

          val rIdentifiers = event.rIdentifiers.toTypedArray()
          val rdrs = Arguments.createArray()
          for (reader in rIdentifiers) {
            rdrs.pushString(reader)
          }
          params.putArray("rIdentifiers",rdrs)
          sendEvent("nearbyReaders", params)
        }
        else -> {
          // do nothing
        }
      }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onNyxApiEvent(event: NyxApiEvent) {
      // REGISTER only chains into a refresh. Just REFRESH and ERROR report to JS, both as
      // "credentialStatus" with loaded, loading, credential and error keys.
      when (event.type) {
        NyxApiEventType.REGISTER -> NyxApi.refresh(reactApplicationContext)
        NyxApiEventType.REFRESH -> {
          val credentialStatusPayload = Arguments.createMap()
          credentialStatusPayload.putBoolean("loaded", true)
          credentialStatusPayload.putBoolean("loading", false)
          credentialStatusPayload.putString("credential", Credential.cardDisplay)
          credentialStatusPayload.putNull("error")

          sendEvent("credentialStatus", credentialStatusPayload)
           // Readers start only after a successful refresh, so NFC and BLE come up with a loaded
           // credential.
           startReaderService()
        }
        NyxApiEventType.ERROR -> {
          val params = Arguments.createMap()
          params.putBoolean("loaded", false)
          params.putBoolean("loading", false)
          params.putNull("credential")
          // On failure the credential is null and loading is false, so JS can stop waiting.
          params.putString("error", "Failed to register credential")
          sendEvent("credentialStatus", params)
        }
        else -> {
          // not handled
        }
      }
    }


    private fun startBleService() {
      // Checking BleService.isRunning keeps repeated startReaderService calls from starting the
      // service twice.
      if (!BleService.isRunning) {
        // start service

        serviceIntent = Intent(reactApplicationContext, BleService::class.java)
        // From API 26, a service launched while the app may be in the background has to go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O
          reactApplicationContext.startForegroundService(serviceIntent)
        } else {
          reactApplicationContext.startService(serviceIntent)
        }
      }
    }

    private fun stopBleService() {
      if (BleService.isRunning) {
        // stop the service
        reactApplicationContext.stopService(serviceIntent ?: Intent(reactApplicationContext, BleService::class.java))
      }
      // if the service isn't running do nothing
    }


    /**
     * prepare the BLE service.
     *
     * @param context the Application context
     * @param userPin the user PIN, converted to its UTF-8 bytes
     * @return always true
     */
    private fun prepareMobileKeyService(context: Context, userPin: String): Boolean {
      // register EventBus
      if (!EventBus.getDefault().isRegistered(this)) {
        // initialize has normally registered the module already. EventBus throws on a second
        // registration of the same subscriber, hence the check.
        EventBus.getDefault().register(this)
      }

      val pin = userPin.toByteArray()

      // initialize the secure store
      if (!SecureStore.exists(context)) {
        // A new store is created and then unlocked with the same PIN.
        SecureStore.initializeStore(context, pin)
        SecureStore.unlock(context, pin)
      } else {
        SecureStore.unlock(context, pin)

        // An existing store that unlocks but fails validation is wiped together with the stored
        // credential, then recreated under the current PIN.
        if (!SecureStore.validate(context)) {
          // clear and reset
          SecureStore.clear(context)
          Credential.delete(context)
          SecureStore.initializeStore(context, pin)
        }
      }

      // Loads the in-memory state the rest of the module reads, such as Credential.cardDisplay. It
      // runs after the store has been opened above.
      Identity.loadup(context)
      Credential.loadup(context)
      ReadRange.load(context)
      ServerIdentity.loadup(context)

      return true
    }

  @ReactMethod
  @Throws(JSONException::class)
  fun setupSdk(options: ReadableMap) {
    // Only "development" changes env. Any other value leaves the current setting in place.
    val environment = options.getString("environment");

    val chirpUserID = WidgetUtils.getChirpUserId(reactApplicationContext)

    if (environment == "development") {
      env = Environment.DEVELOPMENT
    }

    // The user id is the store's PIN: without a signed-in user there is no store to open.
    if (chirpUserID.isNullOrEmpty()){
      return
    }

    val res = this.prepareMobileKeyService(reactApplicationContext, chirpUserID);

    if (res) {
      // Registers when no credential exists or its display text is empty, and the outcome arrives
      // later through onNyxApiEvent. Otherwise the stored credential is reported at once and the
      // readers start straight away.
      if (!Credential.exists() || !(0 < Credential.cardDisplay.length)) {
        NyxApi.register(reactApplicationContext)
      } else {
        val credentialStatusPayload = Arguments.createMap()
        credentialStatusPayload.putBoolean("loaded", true)
        credentialStatusPayload.putBoolean("loading", false)
        credentialStatusPayload.putString("credential", Credential.cardDisplay)
        credentialStatusPayload.putNull("error")

        sendEvent("credentialStatus", credentialStatusPayload)
        startReaderService()
      }
    }
  }

  @ReactMethod
  open fun registerAndLoadCredential() {
    return;
  }

  @ReactMethod
  public fun startReaderService() {


    // NFC is set up only on devices WlNfc reports as supported. The "nfcServiceEnabled" flag in
    // the "chirp-sdk" preferences records this, and disableService sets it back to false.
    if (WlNfc.isSupported(reactApplicationContext)) {
      WlNfc.registerInterface(
        reactApplicationContext.applicationContext,
        NfcService::class.java.canonicalName!!,
        "F222222222"
      )

      val sharedPref = reactApplicationContext.applicationContext.getSharedPreferences("chirp-sdk", Context.MODE_PRIVATE
      )
      with (sharedPref.edit()) {
          putBoolean("nfcServiceEnabled", true)
          apply()
      }
    }


    // Fine location decides BLE. If granted, the PERMISSION latch is set and the service started.
    // If denied, the latch is cleared and a running service is stopped.
    val isLocationGranted = ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    if (!isLocationGranted) {
      BtLatch.set(BtLatchType.PERMISSION, false)
      stopBleService()
    } else {
      BtLatch.set(BtLatchType.PERMISSION, true)
      startBleService()
    }
  }

  @ReactMethod
  open fun getCredential(promise: Promise) {
    // Resolves the card display text already held in memory after setupSdk. Nothing is reloaded
    // here.
    promise.resolve(Credential.cardDisplay)
  }

  @ReactMethod
  open fun removeCredential(promise: Promise) {
    // Wipes the store and the credential, then stops BLE. The NFC registration and its preference
    // flag are left as they are.
    SecureStore.clear(reactApplicationContext);
    Credential.delete(reactApplicationContext);
    stopBleService();
    promise.resolve(true)
  }


  @ReactMethod
  open fun disableService(promise: Promise) {
    stopBleService()

    // Reads preferences through the current activity, so an activity must be attached when JS
    // calls this, because currentActivity is force-unwrapped.
    val sharedPref = currentActivity!!.applicationContext.getSharedPreferences("chirp-sdk", Context.MODE_PRIVATE
    )
    with (sharedPref.edit()) {
      putBoolean("nfcServiceEnabled", false)
      apply()
    }

    promise.resolve(true)
  }

  @ReactMethod
  open fun disableBleService() {
    stopBleService()
  }

  /**
   * JS finds this module in NativeModules under this name.
   */
  override fun getName(): String = "ChirpReaderSdk"
}
