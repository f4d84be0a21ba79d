/*
 * Emits a named event, with optional parameters, to JavaScript listeners through React Native's
 * device event emitter.
 */
package com.dorritro.access.utils

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

fun ReactApplicationContext.sendEvent(event: String, params: WritableMap?) =
  this.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, params)
