/*
 * Hands React Native the module and view-manager lists it asks for when it loads this package.
 */
package com.dorritro.access.talleVoModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

/**
 * Registers TalleVoModule with React Native and supplies no view managers.
 */
class TalleVoPackage: ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*,*>> {
    // The list from Collections.emptyList is immutable, so adding to it throws
    // UnsupportedOperationException.
    return Collections.emptyList<ViewManager<*, *>>()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    // Builds a fresh TalleVoModule on each call, bound to the given context.
    val modules: MutableList<NativeModule> = ArrayList()
    modules.add(TalleVoModule(reactContext))
    return modules
  }
}
