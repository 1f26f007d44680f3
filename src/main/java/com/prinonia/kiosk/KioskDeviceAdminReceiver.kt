package com.prinonia.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * Minimal device-admin receiver used as the Device Owner admin component.
 * It implements no callbacks.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
