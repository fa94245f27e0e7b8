package com.zalmerex.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LockTaskPackage, React Native's own BridgeReactContext and MainActivity, joined as React Native joins them. */
class ReactHost {
  val app = RuntimeEnvironment.getApplication()
  val reactContext = BridgeReactContext(app)
  val module = LockTaskPackage().createNativeModules(reactContext).single() as LockTaskModule
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  val admin = ComponentName(app, ZalmerexDeviceAdminReceiver::class.java)

  init {
    // Makes activity the context's current activity, as React Native would report once
    // MainActivity resumes.
    reactContext.onHostResume(activity)
  }

  /** What `adb shell dpm set-device-owner com.zalmerex.app/.ZalmerexDeviceAdminReceiver` does. */
  fun makeDeviceOwner() = shadowOf(dpm).setDeviceOwner(admin)

  /** Calls a method with a promise, runs what it posts to the UI thread, and returns how it settled. */
  fun call(method: (Promise) -> Unit): List<Any?> {
    // Stays "unsettled" if the method never settles its promise.
    var settled: List<Any?> = listOf("unsettled")
    // Records whichever Promise method is called and its arguments, such as [resolve, true], or
    // reject with its code first.
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      settled = listOf(m.name) + (args?.toList() ?: emptyList())
      null
    } as Promise
    method(promise)
    // Runs work queued on the main looper, so a promise settled there is seen before this returns.
    shadowOf(Looper.getMainLooper()).idle()
    return settled
  }
}

/**
 * The app's start, as far as it runs here: React Native's JavaScript engine does not, so this calls
 * each method as the app's JavaScript would. Run it with `mvn -q test -Dtest=LockTaskExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LockTaskExample {
  @Test
  fun run() {
    val host = ReactHost()
    val module = host.module
    // Made owner first; before this the lockdown calls reject with NOT_DEVICE_OWNER.
    host.makeDeviceOwner()
    println("isDeviceOwner -> " + host.call(module::isDeviceOwner))
    println("setOrientation(landscape) -> " + host.call { module.setOrientation("landscape", it) })
    println("enablePermanentLockdown -> " + host.call(module::enablePermanentLockdown))
    println("isLockTaskRunning -> " + host.call(module::isLockTaskRunning))
    println("stopLockTask -> " + host.call(module::stopLockTask))
    println("startLockTask -> " + host.call(module::startLockTask))
    println("disableLockdown -> " + host.call(module::disableLockdown))
  }
}
