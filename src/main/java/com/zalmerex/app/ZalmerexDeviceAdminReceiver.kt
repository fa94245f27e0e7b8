package com.zalmerex.app

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin receiver that is made Device Owner
 * (`dpm set-device-owner com.zalmerex.app/.ZalmerexDeviceAdminReceiver`). LockTaskModule names it
 * as the admin component of every DevicePolicyManager call.
 */
class ZalmerexDeviceAdminReceiver : DeviceAdminReceiver()
