/*
 * Helpers for the beacon module. They turn a scanned MTPeripheral's frame handler data into a JS
 * map and read optional ReadableMap keys as nullable values. They also emit device events to JS
 * and log under the module's name.
 */
package com.dorritro.access.beaconPlusModule

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melrelix.beaconplus.sdk.MTPeripheral

/**
 * Copies name, mac, rssi and battery, then adds one entry per advertising frame with its interval
 * and both tx powers. JS reads that list under the "avdFrames" key.
 */
fun MTPeripheral.toMap(): WritableMap {
  val beaconParams = Arguments.createMap()
  beaconParams.putString("name", mMTFrameHandler.name)
  beaconParams.putString("mac", mMTFrameHandler.mac)
  beaconParams.putInt("rssi", mMTFrameHandler.rssi)
  beaconParams.putInt("battery", mMTFrameHandler.battery)

  val advFrames = Arguments.createArray()
  mMTFrameHandler.advFrames.forEach { frame ->
    val advFrame = Arguments.createMap()
    advFrame.putInt("advInterval", frame.advInterval)
    advFrame.putInt("radiotxPower", frame.radiotxPower)
    advFrame.putInt("advtxPower", frame.advtxPower)
    advFrames.pushMap(advFrame)
  }
  beaconParams.putArray("avdFrames", advFrames)

  return beaconParams
}

/**
 * Returns null only when the key is absent, so callers can tell an omitted option from one that
 * was given.
 */
fun ReadableMap.getIntNull(name: String): Int? {
  return if (this.hasKey(name)) {
    this.getInt(name)
  } else {
    null
  }
}

fun ReadableMap.getStringNull(name: String): String? {
  return if (this.hasKey(name)) {
    this.getString(name)
  } else {
    null
  }
}

fun ReactApplicationContext.sendEvent(event: String, params: Any? = null) {
    this.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, params)
}

fun BeaconPlusSdkModule.v(message: String) {
  Log.v(this.name, message)
}

fun BeaconPlusSdkModule.e(message: String) {
  Log.e(this.name, message)
}
