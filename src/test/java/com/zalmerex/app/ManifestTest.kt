/*
 * Checks the manifest entries that device-owner setup and the lockdown rely on, by asking
 * PackageManager the same questions the system asks.
 */
package com.zalmerex.app

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
  private val app = RuntimeEnvironment.getApplication()
  private val pm = app.packageManager

  @Test
  fun deviceAdminReceiverIsDeclaredWithItsDescription() {
    val intent = Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName)
    // single() fails the test unless exactly one receiver in this package handles
    // DEVICE_ADMIN_ENABLED, and GET_META_DATA lets DeviceAdminInfo read that receiver's admin
    // meta-data.
    val found = pm.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).single()
    assertEquals(ZalmerexDeviceAdminReceiver::class.java.name, found.activityInfo.name)

    val info = DeviceAdminInfo(app, found)
    assertEquals(app.getString(R.string.device_admin_description), info.loadDescription(pm))
  }

  @Test
  fun homeIntentResolvesToMainActivity() {
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
    // setPackage limits the match to this app, and !! fails the test if no HOME activity is
    // declared.
    assertEquals(MainActivity::class.java.name, pm.resolveActivity(home, 0)!!.activityInfo.name)
  }

  @Test
  fun appNameIsTheApplicationLabel() {
    assertEquals(app.getString(R.string.app_name), app.applicationInfo.loadLabel(pm).toString())
  }
}
