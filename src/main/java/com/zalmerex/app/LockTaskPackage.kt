package com.zalmerex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands LockTaskModule to React Native, which reaches a native module only through a package. */
class LockTaskPackage : ReactPackage {
  /**
   * Returns exactly one module; ReactHost takes it with single(), which throws if that count
   * changes.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(LockTaskModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
