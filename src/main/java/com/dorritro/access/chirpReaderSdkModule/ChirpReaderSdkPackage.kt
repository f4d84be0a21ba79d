/*
 * Registers ChirpReaderSdkModule with React Native as the only native module of this package,
 * created with the app's React context. The package supplies no view managers.
 */
package com.dorritro.access.chirpReaderSdkModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class ChirpReaderSdkPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return Arrays.asList<NativeModule>(ChirpReaderSdkModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
