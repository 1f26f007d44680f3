package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.HebcalClient
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.LicenseKeyStore
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatStore
import com.prinonia.kiosk.data.greetingForWindow
import com.prinonia.kiosk.data.mergeShabbatWindows
import com.prinonia.kiosk.data.pairHebcalItemsIntoWindows
import kotlinx.coroutines.launch

class KioskViewModel(application: Application) : AndroidViewModel(application) {
    private var shabbatCache: ShabbatCache? = null
    private val api = ApiClient.shared
    private val settingsCache = SettingsCache(application)
    private val licenseKeyStore = LicenseKeyStore(application)
    private val hebcalClient = HebcalClient()
    private val shabbatStore = ShabbatStore(application)

    // ---- License key lifecycle ---------------------------------------------

    /**
     * Attempts to activate with the given license key by fetching the
     * kiosk settings with it set temporarily.
     *
     * On success the key is persisted and the fetched settings are
     * applied; on any failure the previous key is restored and the
     * error is mapped to a result.
     */
    suspend fun tryActivateLicense(rawKey: String): LicenseActivationResult {
        val trimmed = rawKey.trim().uppercase()
        // A blank key is rejected without any network call.
        if (trimmed.isEmpty()) return LicenseActivationResult.UnknownLicense

        val previousKey = api.licenseKey
        // The candidate key is set on the shared client so the settings fetch is made with it; the
        // failure branch puts the previous key back.
        api.licenseKey = trimmed
        return runCatching {
            val response = api.fetchKioskSettings()
            // The key is saved only after the fetch succeeded, so a rejected key never reaches
            // storage.
            licenseKeyStore.save(trimmed)
            licenseKey = trimmed
            applySettingsResponse(response)
            LicenseActivationResult.Success
        }.fold(
            onSuccess = { it },
            onFailure = { t ->
                api.licenseKey = previousKey
                val msg = t.message ?: ""
                when {
                    // Checks run in order and the first match wins, so a rate-limit message is
                    // never reported as an unknown license.
                    msg.contains("429") || msg.contains("too_many_license_attempts") -> {
                        // Falls back to 900 seconds when the message carries no
                        // retry_after_seconds number.
                        val seconds = Regex("retry_after_seconds\\D+(\\d+)").find(msg)
                            ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 900
                        // Rounds the wait up to whole minutes, never below one: 61 s gives 2, the
                        // 900 s default gives 15, and 0 s gives 1.
                        LicenseActivationResult.LockedOut(((seconds + 59) / 60).coerceAtLeast(1))
                    }
                    msg.contains("403") || msg.contains("license_missing") || msg.contains("license_disabled") ->
                        LicenseActivationResult.UnknownLicense
                    msg.contains("Unable to resolve host", ignoreCase = true) ||
                        msg.contains("timeout", ignoreCase = true) ->
                        LicenseActivationResult.Offline
                    else -> LicenseActivationResult.Other(msg.ifBlank { "Activation failed" })
                }
            },
        )
    }

    /**
     * Wipes the stored license key and settings cache and resets the
     * in-memory license and settings state.
     */
    fun clearLicenseKey() {
        // Storage is cleared asynchronously, while the in-memory reset below takes effect
        // immediately.
        viewModelScope.launch {
            licenseKeyStore.clear()
            settingsCache.clear()
        }
        licenseKey = ""
        api.licenseKey = ""
        // Reset the in-memory state.
        settings = KioskSettings.defaults
        lastSettingsFetchMs = null
        settingsRestoredFromCache = false
    }

    /**
     * Wipe the persisted settings cache and trigger a fresh load.
     * Leaves the in-memory `settings` in place.
     */
    fun clearSettingsCache() {
        settingsRestoredFromCache = false
        viewModelScope.launch {
            settingsCache.clear()
            loadSettings()
        }
    }

    private fun refreshShabbatLockState() {
        val now = System.currentTimeMillis()
        val active = shabbatCache?.activeWindow(now)
        // Locking needs both the setting and an active window. The greeting is updated only while
        // locked; otherwise the old greeting stays.
        shabbatLocked = settings.shabbatBlockEnabled && active != null
        if (shabbatLocked) {
            shabbatGreeting = greetingForWindow(active, now)
        }
    }

    /** True when the Shabbat block is on and the schedule was last fetched more than a day ago (or never). */
    internal fun shouldRefreshHebcal(): Boolean {
        if (!settings.shabbatBlockEnabled) return false
        val last = lastHebcalFetchMs ?: return true
        // 24 h = 86,400,000 ms.
        return System.currentTimeMillis() - last > 24L * 60L * 60_000L
    }

    fun refreshShabbatSchedule() {
        if (!settings.shabbatBlockEnabled) return
        viewModelScope.launch {
            runCatching {
                val geo = settings.shabbatGeonameid.trim()
                // Returning here leaves lastHebcalFetchMs unset, so shouldRefreshHebcal keeps
                // returning true.
                if (geo.isEmpty()) {
                    Log.w("KioskViewModel", "Shabbat block enabled but no city resolved (shabbat_geonameid is empty)")
                    return@launch
                }
                val result = hebcalClient.fetchByGeonameid(geo)
                val windows = pairHebcalItemsIntoWindows(result.items, result.rangeStartEpochMs)
                val now = System.currentTimeMillis()
                val merged = mergeShabbatWindows(shabbatCache?.windows ?: emptyList(), windows, now)
                val cache = ShabbatCache(now, merged)
                shabbatCache = cache
                // Set only after a successful fetch, so a failed fetch is retried on the next
                // check.
                lastHebcalFetchMs = now
                shabbatStore.save(cache)
                refreshShabbatLockState()
            }.onFailure { t ->
                // Keep the previous cache when the fetch fails.
                Log.w("KioskViewModel", "Hebcal refresh failed; keeping cached schedule", t)
            }
        }
    }

}
