/*
 * Makes BeaconPlusSdkModule available to React Native as this package's single native module,
 * built with the app's React context. The package provides no view managers.
 */
package com.dorritro.access.beaconPlusModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class BeaconPlusSdkPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return Collections.emptyList<ViewManager<*, *>>()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(BeaconPlusSdkModule(reactContext))
  }
}
