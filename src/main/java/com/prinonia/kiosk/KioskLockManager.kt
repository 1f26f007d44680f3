package com.prinonia.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Drives the app into Android's lock-task mode and, once provisioned as a
 * Device Owner, registers this app as the persistent default HOME activity.
 *
 * Only a Device Owner can apply the lock-task policies; without it,
 * [enterKioskLock] still attempts [Activity.startLockTask].
 */
object KioskLockManager {
    private const val TAG = "KioskLockManager"

    /** True when this package resolves as the device's default HOME app. */
    fun isDefaultHome(context: Context): Boolean = runCatching {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // If several HOME apps exist and none is default, this resolves to the system chooser, so
        // the check reports false.
        val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        info?.activityInfo?.packageName == context.packageName
    }.getOrDefault(false)

    /** Opens the system HOME-app picker, falling back to the main settings screen. */
    fun openHomeAppSettings(context: Context) {
        // Settings screens may be missing on some devices; NEW_TASK allows a non-Activity context.
        val opened = runCatching {
            context.startActivity(
                Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        if (!opened) {
            // A second failure is ignored and nothing opens.
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    private fun devicePolicyManager(context: Context): DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin(context: Context): ComponentName =
        ComponentName(context, KioskDeviceAdminReceiver::class.java)

    /** True once this package was set as the device's Device Owner
     * (e.g. `adb shell dpm set-device-owner <pkg>/<receiver>`). */
    fun isDeviceOwner(context: Context): Boolean = runCatching {
        // Errors count as not owner, so policies are skipped.
        devicePolicyManager(context).isDeviceOwnerApp(context.packageName)
    }.getOrDefault(false)

    /** True while lock-task (kiosk) mode is engaged. */
    fun isLocked(context: Context): Boolean = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }.getOrDefault(false)

    /** Engages lock-task mode, and — when this app is the Device Owner
     * (see [isDeviceOwner]) — first applies the Device Owner policies.
     * Does nothing further when lock-task mode is already active. */
    fun enterKioskLock(activity: Activity) {
        // Policies go first, so the allowlisted package enters full lock-task mode without the
        // user confirmation of screen pinning.
        if (isDeviceOwner(activity)) {
            applyDeviceOwnerPolicies(activity)
        }
        // Avoids restarting lock-task mode when it is already engaged.
        if (!isLocked(activity)) {
            runCatching { activity.startLockTask() }.onFailure {
                Log.w(TAG, "startLockTask failed", it)
            }
        }
    }

    /**
     * STAY_ON value 7 combines AC (1), USB (2) and wireless (4).
     */
    private fun applyDeviceOwnerPolicies(activity: Activity) {
        // Steps share one runCatching: the first failure skips the rest and is only logged.
        runCatching {
            val dpm = devicePolicyManager(activity)
            val admin = admin(activity)
            // Replaces the whole allowlist with this package alone.
            dpm.setLockTaskPackages(admin, arrayOf(activity.packageName))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Disable every optional system-UI feature of lock-task mode.
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            }
            // Keep the screen on while plugged in to any power source.
            dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7")

            // Register this app as the persistent HOME activity.
            val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                // DEFAULT is needed because implicit HOME intents match only default activities.
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // Persists across reboots until exitKioskLock clears it.
            dpm.addPersistentPreferredActivity(
                admin,
                homeFilter,
                ComponentName(activity, MainActivity::class.java),
            )
        }.onFailure { Log.w(TAG, "applying lock policy failed", it) }
    }

    /** Leaves lock-task mode and, as Device Owner, clears the persistent
     * HOME preference set by [enterKioskLock]. */
    fun exitKioskLock(activity: Activity) {
        // A failure here is ignored so the HOME preference is still cleared.
        runCatching { activity.stopLockTask() }
        if (isDeviceOwner(activity)) {
            runCatching {
                val dpm = devicePolicyManager(activity)
                // Removes every persistent preferred activity of this package, not only HOME.
                dpm.clearPackagePersistentPreferredActivities(
                    admin(activity),
                    activity.packageName,
                )
            }.onFailure { Log.w(TAG, "clearing home persistence failed", it) }
        }
    }

    /** Exits kiosk mode and relinquishes Device Owner. */
    fun releaseDeviceOwner(activity: Activity) {
        // Runs first, while Device Owner rights still allow clearing the HOME preference.
        exitKioskLock(activity)
        if (isDeviceOwner(activity)) {
            // Afterwards isDeviceOwner is false, and the policies cannot be applied again until
            // the device is provisioned again.
            runCatching { devicePolicyManager(activity).clearDeviceOwnerApp(activity.packageName) }
                .onFailure { Log.w(TAG, "clearDeviceOwnerApp failed", it) }
        }
    }
}
