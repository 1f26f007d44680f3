package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.AttachReceiptRequest
import com.prinonia.kiosk.api.KioskSettingsResponse
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.stripe.TerminalManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KioskViewModel(
    application: Application,
    private val settingsCache: SettingsCache,
    private val attachQueue: ReceiptAttachQueue,
    private val pairedReaderStore: PairedReaderStore,
) : AndroidViewModel(application) {

    internal val api: ApiClient = ApiClient.shared

    /**
     * One queue drain pass. Replays queued receipt attaches. Each success
     * drops the row; each failure is recorded and the entry is left in the
     * queue for the next pass.
     */
    internal suspend fun drainAttachQueue() {
        // The list is read once per pass, so entries queued during the pass wait for the next one.
        val entries = attachQueue.list()
        if (entries.isEmpty()) return
        for (entry in entries) {
            try {
                api.attachReceipt(
                    AttachReceiptRequest(
                        paymentIntentId = entry.paymentIntentId,
                        email = entry.email,
                        name = entry.name,
                    ),
                )
                // The row is removed only after the attach call returns, so an attach that
                // succeeds before the remove is reached is sent again on the next pass.
                attachQueue.remove(entry.id)
                Log.i("KioskViewModel", "drained queued attach for ${entry.paymentIntentId}")
            } catch (e: Throwable) {
                Log.w("KioskViewModel", "queued attach still failing for ${entry.paymentIntentId}; will retry", e)
                // One failing entry does not stop the loop; the remaining entries are still tried
                // in this pass.
                attachQueue.recordFailure(entry.id)
            }
        }
    }

    fun loadSettings() {
        viewModelScope.launch {
            try {
                val r = api.fetchKioskSettings()
                applySettingsResponse(r)
                // Reset retry counters so the next failure cycle starts fresh.
                settingsRetryAttempt = 0
                // With the counter back at zero, the next failure waits the shortest delay again.
                settingsRetryJob = null
            } catch (e: Throwable) {
                Log.w("KioskViewModel", "Failed to load settings; retrying shortly, cache/defaults meanwhile", e)
                scheduleSettingsRetry()
            }
        }
    }

    private var settingsRetryJob: Job? = null
    private var settingsRetryAttempt = 0

    /**
     * Schedule a retry of loadSettings with a growing delay taken from
     * SETTINGS_RETRY_BACKOFF_MS (the last entry is reused once reached).
     * If a retry is already scheduled it isn't replaced. Cleared on a
     * successful fetch so the next failure cycle restarts from the short end.
     */
    private fun scheduleSettingsRetry() {
        // A pending timer is kept as is, so repeated failures never stack parallel retries.
        if (settingsRetryJob?.isActive == true) return
        // The attempt count is capped at the last index. Attempts 0, 1 and 2 wait 2 s, 5 s and 15
        // s; attempt 3 and later wait 60 s.
        val idx = settingsRetryAttempt.coerceAtMost(SETTINGS_RETRY_BACKOFF_MS.size - 1)
        val delayMs = SETTINGS_RETRY_BACKOFF_MS[idx]
        settingsRetryAttempt += 1
        settingsRetryJob = viewModelScope.launch {
            kotlinx.coroutines.delay(delayMs)
            // This starts a separate coroutine, so this job ends right away and a later failure
            // can schedule the next retry.
            loadSettings()
        }
    }

    /**
     * Apply a fresh settings response to in-memory state, persist to the
     * on-disk cache, and refresh the Shabbat lock state.
     */
    private suspend fun applySettingsResponse(r: KioskSettingsResponse) {
        // Fresh server fetch, not restored from cache.
        settingsRestoredFromCache = false
        // Relative logo paths are resolved against the admin origin.
        val resolvedLogo = r.logoUrl?.let {
            // Paths starting with "/" get the origin prefixed; any other value is used unchanged.
            if (it.startsWith("/")) System.getProperty("kiosk.admin.url", "https://admin.donation-kiosk.example").trimEnd('/') + it else it
        }
        val fresh = KioskSettings(
            orgName = r.orgName,
            headline = r.headline,
            sidebarHeadline = r.sidebarHeadline,
            sidebarBody = r.sidebarBody,
            chipAmountsCents = r.chipAmountsCents,
            chipSubtitles = r.chipAmountsCents.mapIndexed { i, _ -> r.chipSubtitles.getOrNull(i).orEmpty() },
            idleTimeoutSeconds = r.idleTimeoutSeconds,
            logoUrl = resolvedLogo,
            stripeLocationId = r.stripeLocationId,
            paymentMethod = r.paymentMethod,
            primaryColor = r.primaryColor,
            accentColor = r.accentColor,
            collectEmailFirst = r.collectEmailFirst,
            shabbatBlockEnabled = r.shabbatBlockEnabled,
            shabbatCity = r.shabbatCity,
            shabbatGeonameid = r.shabbatGeonameid,
            shabbatLockLocale = r.shabbatLockLocale,
            latestAppVersion = r.latestAppVersion,
            latestAppVersionCode = r.latestAppVersionCode,
            apkUrl = r.apkUrl,
        )
        // Settings are assigned before the Shabbat refresh below, so that refresh works on the new
        // values.
        settings = fresh
        lastSettingsFetchMs = System.currentTimeMillis()
        settingsCache.save(fresh)
        // Recompute Shabbat-lock immediately from the new settings.
        refreshShabbatLockState()
        // Fetch the Hebcal schedule in the same pass when it needs refreshing.
        if (shouldRefreshHebcal()) {
            refreshShabbatSchedule()
        }
    }

    fun connectReader() {
        viewModelScope.launch {
            TerminalManager.discoverAndConnect(settings.paymentMethod, settings.stripeLocationId, pairedReaderStore)
        }
    }

    /**
     * Forget the saved reader: clears the stored pairing and drops the live
     * reader connection.
     */
    fun forgetPairedReader() {
        viewModelScope.launch {
            pairedReaderStore.clear()
            TerminalManager.forceDisconnect()
        }
    }

    companion object {
        /**
         * Delays between loadSettings retries, in milliseconds.
         */
        private val SETTINGS_RETRY_BACKOFF_MS = longArrayOf(
            2_000L,
            5_000L,
            15_000L,
            60_000L,
        )
    }
}
