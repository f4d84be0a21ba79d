/*
 * Exposes beacon monitoring to React Native as the "Spaceship" module. startSpaceship converts the
 * JS beacon list and passes it, with notification text, to SpaceshipService as intent extras, then
 * starts and binds the service. The connection callback keeps the bound instance. Later calls add
 * beacons, remove beacons or stop monitoring through that instance, and stopSpaceship also
 * unbinds.
 */
package com.dorritro.access.spaceshipModule

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.Serializable

class SpaceshipModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule( reactContext ) {

  override fun getName(): String {
    return "Spaceship"
  }

  lateinit var spaceshipService: SpaceshipService
  /**
   * Every startSpaceship call reuses this one intent, so each call overwrites the previous extras
   * under the same keys.
   */
  private val spaceshipServiceIntent = Intent(reactApplicationContext,SpaceshipService::class.java)
  private var spaceshipServiceBound = false

  private val spaceshipServiceConnection = object : ServiceConnection{
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      Log.v("SpaceshipModule", "onServiceConnected")
      // Until this runs spaceshipService is uninitialized, so the other React methods need
      // startSpaceship's bind to have connected first.
      spaceshipService = (service as SpaceshipService.LocalBinder).getService()
      spaceshipService.setContext(reactApplicationContext)
    }
    override fun onServiceDisconnected(name: ComponentName) {
      Log.v("SpaceshipModule", "onServiceDisconnected")
    }
  }

  private fun fromBeacons(beaconsData: ReadableArray): List<Beacon> {
    // Each array element must convert to a map holding the fields Beacon.from reads; any other
    // element throws ClassCastException.
    return beaconsData.toArrayList().map{ Beacon.from( it as HashMap<*, *> )}
  }

  @ReactMethod
  fun startSpaceship(beacons: ReadableArray) {
    val beaconList = fromBeacons(beacons)
    val context = reactApplicationContext
    val intent=spaceshipServiceIntent
    intent.putExtra("beacons", beaconList.toTypedArray() as Serializable)
    intent.putExtra("title", "Examplo Spaceship Door")
    intent.putExtra("text", "Examplo is scanning for your Favorite Entry Points")
    context.startService(intent)
    // bindService runs first on every call; the OR keeps the flag true if an earlier bind
    // succeeded even when this one fails.
    spaceshipServiceBound = context.bindService(intent, spaceshipServiceConnection, Context.BIND_AUTO_CREATE) || spaceshipServiceBound
  }

  @ReactMethod
  fun startSpaceshipForAccessPoint(beacons: ReadableArray) {
    val beaconList = fromBeacons(beacons)
    spaceshipService.addBeaconsToMonitor(beaconList)
  }

  @ReactMethod
  fun stopSpaceshipForAccessPoint(beacons: ReadableArray) {
    val beaconList = fromBeacons(beacons)
    spaceshipService.removeMonitoredBeacons(beaconList)
  }

  @ReactMethod
  fun stopSpaceship() {
    spaceshipService.stop()
    if (spaceshipServiceBound) {
      reactApplicationContext.unbindService(spaceshipServiceConnection)
      spaceshipServiceBound = false
    }
  }
}
