package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.HebcalClient
import com.prinonia.kiosk.data.NetworkMonitor
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.data.greetingForWindow
import com.stripe.stripeterminal.external.models.PaymentIntent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class KioskViewModel(
    application: Application,
    /**
     * Disk-backed settings cache.
     */
    private val settingsCache: SettingsCache,
    private val networkMonitor: NetworkMonitor,
    private val hebcalClient: HebcalClient,
) : AndroidViewModel(application) {

    val api = ApiClient.shared

    private var shabbatPreviewJob: Job? = null

    /**
     * Flip the per-kiosk shabbat-block toggle on the server, then apply and
     * cache the value the server returns. If the call fails the UI keeps its
     * prior state.
     *
     * When the toggle moves ON and shouldRefreshHebcal() says so, the HebCal
     * schedule is refreshed as well. Skipped on toggle OFF — no point
     * refetching when blocks aren't going to fire.
     */
    fun setShabbatBlockEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                val response = api.toggleShabbatBlock(enabled)
                // The value the server returns is applied, not `enabled`, so the server's answer
                // wins if the two differ.
                val updated = getSettings().copy(shabbatBlockEnabled = response.shabbatBlockEnabled)
                setSettings(updated)
                // Cached only after a successful server call, so a failed toggle leaves the disk
                // copy as it was.
                settingsCache.save(updated)
                // Runs after the settings update so the lock state is worked out from the new
                // toggle value.
                refreshShabbatLockState()
                if (response.shabbatBlockEnabled && shouldRefreshHebcal()) {
                    refreshShabbatSchedule()
                }
            } catch (t: Throwable) {
                Log.w("KioskViewModel",
                    "shabbat-toggle failed; UI keeps prior state", t)
            }
        }
    }

    /**
     * Preview of the Shabbat lock: shows the greeting and locks right away,
     * then re-evaluates the real lock state after 5 seconds. A preview that
     * is still running is cancelled first.
     */
    fun forceShabbatLockedForPreview() {
        setShabbatGreeting(
            greetingForWindow(
                window = null,
                nowMillis = System.currentTimeMillis(),
            ),
        )
        setShabbatLocked(true)
        // Cancelled before relaunching so an earlier preview's pending refresh can't unlock the
        // screen before this preview's 5 seconds are up.
        shabbatPreviewJob?.cancel()
        shabbatPreviewJob = viewModelScope.launch {
            delay(5_000L)
            refreshShabbatLockState()
        }
    }

    /**
     * Stop background workers + free networking.
     */
    override fun onCleared() {
        networkMonitor.stop()
        hebcalClient.close()
        super.onCleared()
    }

    sealed interface AttachResult {
        data object Sent : AttachResult
        data object Queued : AttachResult
        data class Error(val message: String) : AttachResult
    }

    sealed interface LicenseActivationResult {
        data object Success : LicenseActivationResult
        data object Offline : LicenseActivationResult
        data object UnknownLicense : LicenseActivationResult
        data class LockedOut(val minutesRemaining: Int) : LicenseActivationResult
        data class Other(val message: String) : LicenseActivationResult
    }

    private data class PendingOffline(
        val ref: String,
        val amountCents: Int,
        val intent: PaymentIntent,
        val email: String? = null,
        val name: String? = null,
    )

    private companion object {
        /**
         * Doubles from 10 s per attempt: 10,000 ms, then 20,000 ms.
         */
        val SETTINGS_RETRY_BACKOFF_MS: LongArray =
            LongArray(2) { i -> 10_000L * (1L shl i) }

        /**
         * Doubles from 10 s over seven attempts: 10, 20, 40, 80, 160, 320 and 640 seconds.
         */
        val FORWARD_DRAIN_BACKOFF_MS: LongArray =
            LongArray(7) { i -> 10_000L * (1L shl i) }
    }
}
