/*
 * Supplies React Native with a single native module, SpaceshipModule, built on the given context,
 * and no view managers, so the package adds no native UI.
 */
package com.dorritro.access.spaceshipModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class SpaceshipPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return Collections.emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules: MutableList<NativeModule> = ArrayList()
    modules.add(SpaceshipModule(reactContext))
    return modules
  }
}
