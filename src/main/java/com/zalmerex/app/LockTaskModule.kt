package com.zalmerex.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * LockTaskModule — exposes Android's lock-task mode (also called "kiosk mode")
 * and the related Device Owner policies to JS.
 */
class LockTaskModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "LockTaskModule"
    private const val TAG = "LockTaskModule"
  }

  /**
   * Re-fetched on every access. The admin component must match the receiver that was registered as
   * Device Owner.
   */
  private val dpm: DevicePolicyManager
    get() = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private val admin: ComponentName
    get() = ComponentName(ctx, ZalmerexDeviceAdminReceiver::class.java)
  private val packageNameSafe: String
    get() = ctx.packageName

  /**
   * Gate for every DevicePolicyManager write. Without Device Owner status those calls throw
   * SecurityException.
   */
  private fun requireOwner(): Boolean = dpm.isDeviceOwnerApp(packageNameSafe)

  override fun getName(): String = NAME

  /** Resolves true when the app is Device Owner, false otherwise or on error. */
  @ReactMethod
  fun isDeviceOwner(promise: Promise) {
    try {
      promise.resolve(requireOwner())
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Resolves true when any lock-task mode is active, false otherwise or on error. */
  @ReactMethod
  fun isLockTaskRunning(promise: Promise) {
    try {
      val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
      // Any state other than NONE counts, so both LOCKED and PINNED modes report true.
      val inLockTask = am.lockTaskModeState != android.app.ActivityManager.LOCK_TASK_MODE_NONE
      promise.resolve(inLockTask)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Runtime orientation switcher. `landscape` and `portrait` force that
   * orientation; any other value resets it to unspecified.
   *
   * Runs on the UI thread. Silently no-ops if the host activity has not yet
   * been attached.
   */
  @ReactMethod
  fun setOrientation(mode: String, promise: Promise) {
    val value = when (mode) {
      "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    // requestedOrientation must be set on the UI thread. The promise resolves there, after the
    // change is applied.
    UiThreadUtil.runOnUiThread {
      try {
        currentActivity?.requestedOrientation = value
        promise.resolve(true)
      } catch (e: Exception) {
        Log.w(TAG, "setOrientation failed: ${e.message}")
        promise.resolve(false)
      }
    }
  }

  /**
   * Full kiosk lockdown. Only operates when the app is Device Owner. Steps:
   *   1) Set the packages allowed in lock-task: our app plus dialer,
   *      contacts, messaging and settings apps.
   *   2) Add user restrictions (safe boot, debugging, app installs,
   *      tethering, VPN, physical media).
   *   3) Disable all lock-task features.
   *   4) Make our MainActivity the persistent HOME activity.
   *   5) Disable ADB.
   *   6) Start lock-task now.
   */
  @ReactMethod
  fun enablePermanentLockdown(promise: Promise) {
    if (!requireOwner()) {
      promise.reject("NOT_DEVICE_OWNER", "App is not Device Owner — run dpm set-device-owner first")
      return
    }
    try {
      // Step 1: our own app + the phone/messages/contacts apps + settings.
      val allowed = arrayOf(
        packageNameSafe,
        "com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer",
        "com.android.contacts", "com.google.android.contacts", "com.samsung.android.app.contacts",
        "com.android.mms", "com.android.messaging", "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.settings"
      )
      // Names that are not installed are accepted and simply never match, so one list covers
      // several vendors' dialer, contacts and messaging apps.
      dpm.setLockTaskPackages(admin, allowed)

      // Step 2: user restrictions — one call per restriction.
      val restrictions = listOf(
        android.os.UserManager.DISALLOW_SAFE_BOOT,
        android.os.UserManager.DISALLOW_DEBUGGING_FEATURES,
        android.os.UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        android.os.UserManager.DISALLOW_INSTALL_APPS,
        android.os.UserManager.DISALLOW_CONFIG_TETHERING,
        android.os.UserManager.DISALLOW_CONFIG_VPN,
        android.os.UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA
      )
      // Each restriction is added separately. A throw here skips every later step and rejects with
      // LOCKDOWN_FAILED, while restrictions already added stay in place.
      for (r in restrictions) { dpm.addUserRestriction(admin, r) }

      // Step 3: block status bar, system bar, Home/Recents — strictest flags.
      try {
        // With LOCK_TASK_FEATURE_NONE, Home, Overview, notifications and the global actions menu
        // are all unavailable inside lock-task. A failure is tolerated so lockdown still proceeds.
        dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
      } catch (e: Exception) {
        Log.w(TAG, "setLockTaskFeatures failed (continuing): ${e.message}")
      }

      // Step 4: persistent preferred activity — our app IS the launcher.
      try {
        val intentFilter = android.content.IntentFilter(Intent.ACTION_MAIN)
        intentFilter.addCategory(Intent.CATEGORY_HOME)
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        val launcher = ComponentName(packageNameSafe, com.zalmerex.app.MainActivity::class.java.name)
        // Makes MainActivity answer ACTION_MAIN + HOME without a chooser. disableLockdown undoes
        // this with clearPackagePersistentPreferredActivities.
        dpm.addPersistentPreferredActivity(admin, intentFilter, launcher)
      } catch (e: Exception) {
        Log.w(TAG, "addPersistentPreferredActivity failed (continuing): ${e.message}")
      }

      // Step 5: disable ADB globally.
      try {
        dpm.setGlobalSetting(admin, android.provider.Settings.Global.ADB_ENABLED, "0")
      } catch (e: Exception) {
        Log.w(TAG, "setGlobalSetting ADB_ENABLED failed (continuing): ${e.message}")
      }

      // Step 6: finally, start lock-task mode.
      startLockTaskInternal()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "enablePermanentLockdown failed", e)
      promise.reject("LOCKDOWN_FAILED", e.message, e)
    }
  }

  /** Enters lock-task mode when the app is Device Owner. */
  @ReactMethod
  fun startLockTask(promise: Promise) {
    try {
      // A non-owner resolves false instead of rejecting, unlike enablePermanentLockdown.
      if (!requireOwner()) { promise.resolve(false); return }
      startLockTaskInternal()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "startLockTask failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /** Leaves lock-task mode. */
  @ReactMethod
  fun stopLockTask(promise: Promise) {
    try {
      stopLockTaskInternal()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w(TAG, "stopLockTask failed: ${e.message}")
      promise.resolve(false)
    }
  }

  /**
   * Reverts the lockdown: stops lock-task, clears user restrictions,
   * re-enables ADB, clears the preferred HOME activity and trims the
   * lock-task packages to our own app.
   */
  @ReactMethod
  fun disableLockdown(promise: Promise) {
    // The owner check runs before the try block, so a non-owner gets NOT_DEVICE_OWNER rather than
    // UNLOCK_FAILED.
    if (!requireOwner()) { promise.reject("NOT_DEVICE_OWNER", "App is not Device Owner"); return }
    try {
      stopLockTaskInternal()
      // This list is a superset of the restrictions enablePermanentLockdown adds. Clearing a
      // restriction that was never set is harmless, so restrictions set by other code paths are
      // lifted too.
      for (r in listOf(
        "no_config_settings",
        android.os.UserManager.DISALLOW_FACTORY_RESET,
        android.os.UserManager.DISALLOW_SAFE_BOOT,
        android.os.UserManager.DISALLOW_DEBUGGING_FEATURES,
        android.os.UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        android.os.UserManager.DISALLOW_INSTALL_APPS,
        android.os.UserManager.DISALLOW_CONFIG_TETHERING,
        android.os.UserManager.DISALLOW_CONFIG_VPN,
        android.os.UserManager.DISALLOW_CONFIG_WIFI,
        android.os.UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
        android.os.UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS
      )) { dpm.clearUserRestriction(admin, r) }
      try {
        dpm.setGlobalSetting(admin, android.provider.Settings.Global.ADB_ENABLED, "1")
      } catch (e: Exception) { Log.w(TAG, "setGlobalSetting ADB_ENABLED (enable) failed: ${e.message}") }
      // Clear persistent preferred activity.
      try {
        dpm.clearPackagePersistentPreferredActivities(admin, packageNameSafe)
      } catch (e: Exception) { Log.w(TAG, "clearPackagePersistentPreferredActivities failed: ${e.message}") }
      // Restrict whitelist back to just our own package.
      try {
        // Keeps our own package allowed, so lock-task can still be re-entered later without
        // restoring the full list.
        dpm.setLockTaskPackages(admin, arrayOf(packageNameSafe))
      } catch (e: Exception) { Log.w(TAG, "setLockTaskPackages (trim) failed: ${e.message}") }
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "disableLockdown failed", e)
      promise.reject("UNLOCK_FAILED", e.message, e)
    }
  }

  /**
   * Posts to the UI thread and returns at once. Callers resolve their promise before lock-task has
   * actually started, and a throw inside Activity.startLockTask is only logged, never reported to
   * JS.
   */
  private fun startLockTaskInternal() {
    // With no attached activity this silently does nothing, so a true result does not prove
    // lock-task is running. Use isLockTaskRunning to confirm.
    UiThreadUtil.runOnUiThread {
      val activity = currentActivity
      if (activity != null) {
        try { activity.startLockTask() } catch (e: Exception) { Log.w(TAG, "Activity.startLockTask threw: ${e.message}") }
      }
    }
  }

  /**
   * Same fire-and-forget behaviour as startLockTaskInternal: stopping is queued on the UI thread
   * and its failures reach only the log.
   */
  private fun stopLockTaskInternal() {
    UiThreadUtil.runOnUiThread {
      val activity = currentActivity
      if (activity != null) {
        try { activity.stopLockTask() } catch (e: Exception) { Log.w(TAG, "Activity.stopLockTask threw: ${e.message}") }
      }
    }
  }
}
