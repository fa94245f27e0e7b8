/*
 * Checks LockTaskModule through the same ReactHost the example uses, so every call runs with
 * MainActivity as React's current activity and returns the name and arguments of whichever promise
 * method settled it. Device-owner status stays off until makeDeviceOwner, which lets the non-owner
 * tests check that calls resolve false or reject. The lockdown tests read their results back from
 * system services: user restrictions, lock-task packages and features, persistent preferred HOME
 * activities, and the activity manager's lock task state.
 */
package com.zalmerex.app

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockTaskModuleTest {
  /**
   * JUnit makes a new test instance for each test, so each test gets its own host and starts with
   * no device owner.
   */
  private val host = ReactHost()
  private val module = host.module
  private val userManager = host.app.getSystemService(Context.USER_SERVICE) as UserManager
  /**
   * These are the restrictions enablePermanentLockdown must set and disableLockdown must clear;
   * each one is checked on its own, with its name as the assertion message.
   */
  private val restrictions = listOf(
    UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_DEBUGGING_FEATURES,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, UserManager.DISALLOW_INSTALL_APPS,
    UserManager.DISALLOW_CONFIG_TETHERING, UserManager.DISALLOW_CONFIG_VPN,
    UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)

  /**
   * Both pinned and locked modes count as running, because any state other than
   * LOCK_TASK_MODE_NONE passes.
   */
  private fun lockTaskRunning() =
    (host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState !=
      ActivityManager.LOCK_TASK_MODE_NONE

  private fun homeActivities(): List<ComponentName> {
    val components = mutableListOf<ComponentName>()
    // The shadow fills both lists with the filters and components that are persistent preferred
    // for this package; only the components are returned.
    shadowOf(host.app.packageManager)
      .getPersistentPreferredActivities(mutableListOf<IntentFilter>(), components, host.app.packageName)
    return components
  }

  @Test
  fun isDeviceOwnerFollowsDeviceOwnerStatus() {
    // Before makeDeviceOwner the shadow reports no owner, so the first call resolves false.
    assertEquals(listOf("resolve", false), host.call(module::isDeviceOwner))
    host.makeDeviceOwner()
    assertEquals(listOf("resolve", true), host.call(module::isDeviceOwner))
  }

  @Test
  fun startAndStopLockTaskAsDeviceOwner() {
    host.makeDeviceOwner()
    assertEquals(listOf("resolve", true), host.call(module::startLockTask))
    assertEquals(listOf("resolve", true), host.call(module::isLockTaskRunning))
    assertEquals(listOf("resolve", true), host.call(module::stopLockTask))
    assertEquals(listOf("resolve", false), host.call(module::isLockTaskRunning))
  }

  @Test
  fun startLockTaskResolvesFalseForNonOwner() {
    // A non-owner start resolves false rather than rejecting, and the next check confirms that
    // nothing started.
    assertEquals(listOf("resolve", false), host.call(module::startLockTask))
    assertFalse(lockTaskRunning())
  }

  @Test
  fun setOrientationSetsTheActivitysRequestedOrientation() {
    for ((mode, expected) in listOf(
      "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
      "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
      "auto" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)) {
      // host.call idles the main looper before returning, so the requested orientation can be read
      // on the next line.
      assertEquals(listOf("resolve", true), host.call { module.setOrientation(mode, it) })
      assertEquals(expected, host.activity.requestedOrientation)
    }
  }

  @Test
  fun enablePermanentLockdownAsDeviceOwner() {
    host.makeDeviceOwner()
    // HOME is set first so that getting LOCK_TASK_FEATURE_NONE afterwards shows that the lockdown
    // cleared the features itself.
    host.dpm.setLockTaskFeatures(host.admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME)

    assertEquals(listOf("resolve", true), host.call(module::enablePermanentLockdown))
    val allowed = host.dpm.getLockTaskPackages(host.admin).toList()
    // containsAll lets the allow-list hold further packages beyond these three.
    assertTrue(allowed.containsAll(listOf(host.app.packageName, "com.android.dialer", "com.android.settings")))
    for (r in restrictions) assertTrue(r, userManager.hasUserRestriction(r))
    assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NONE, host.dpm.getLockTaskFeatures(host.admin))
    assertEquals(listOf(ComponentName(host.app, MainActivity::class.java)), homeActivities())
    assertTrue(lockTaskRunning())
  }

  @Test
  fun disableLockdownUndoesTheLockdown() {
    host.makeDeviceOwner()
    host.call(module::enablePermanentLockdown)

    assertEquals(listOf("resolve", true), host.call(module::disableLockdown))
    assertFalse(lockTaskRunning())
    for (r in restrictions) assertFalse(r, userManager.hasUserRestriction(r))
    assertEquals(emptyList<ComponentName>(), homeActivities())
    // After disabling, the allow-list still holds the app's own package rather than being emptied.
    assertEquals(listOf(host.app.packageName), host.dpm.getLockTaskPackages(host.admin).toList())
  }

  @Test
  fun lockdownCallsRejectNonOwnerAndChangeNothing() {
    val lockdown = host.call(module::enablePermanentLockdown)
    // take(2) keeps the method name and error code and ignores any message or other arguments
    // passed to reject.
    assertEquals(listOf("reject", "NOT_DEVICE_OWNER"), lockdown.take(2))
    for (r in restrictions) assertFalse(r, userManager.hasUserRestriction(r))
    assertEquals(emptyList<ComponentName>(), homeActivities())
    assertFalse(lockTaskRunning())

    assertEquals(listOf("reject", "NOT_DEVICE_OWNER"), host.call(module::disableLockdown).take(2))
  }
}
