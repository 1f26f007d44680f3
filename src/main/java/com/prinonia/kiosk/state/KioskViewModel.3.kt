package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.Cadence
import com.prinonia.kiosk.data.KioskLocale
import com.prinonia.kiosk.data.KioskLockStore
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.PaymentMethod
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatGreeting
import com.prinonia.kiosk.stripe.OfflineQueue
import com.prinonia.kiosk.stripe.TerminalState
import com.prinonia.kiosk.update.AppUpdater
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class KioskViewModel(application: Application) : AndroidViewModel(application) {

    private val api = ApiClient.shared

    // Kiosk lock setting, persisted through [kioskLockStore].
    private val kioskLockStore = KioskLockStore(application)
    var kioskLockEnabled by mutableStateOf(false)
        private set

    fun updateKioskLockEnabled(enabled: Boolean) {
        // The in-memory value changes at once. Persisting it runs in the background, so the UI
        // does not wait for the store.
        kioskLockEnabled = enabled
        viewModelScope.launch {
            kioskLockStore.set(enabled)
        }
    }

    // Whether the device is online; backend warmups are skipped while offline.
    val isOnline: StateFlow<Boolean>

    // Timestamp of the last settings fetch, or null if none yet.
    var lastSettingsFetchMs by mutableStateOf<Long?>(null)
        private set

    // Kiosk configuration from the server.
    var settings by mutableStateOf(KioskSettings())
        private set

    // Whether the card-reader permissions were granted; set from
    // [onReaderPermissionsResolved].
    var readerPermissionsGranted by mutableStateOf(false)
        private set

    fun onReaderPermissionsResolved(granted: Boolean) {
        readerPermissionsGranted = granted
    }

    // True when the values currently in `settings` were restored from the
    // persisted cache rather than fetched from the server this launch.
    var settingsRestoredFromCache by mutableStateOf(false)
        private set

    // License key; the backend is only warmed once one is set.
    var licenseKey by mutableStateOf<String?>(null)
        private set

    var amountCents by mutableStateOf<Int?>(null)
        private set
    var cadence by mutableStateOf<Cadence?>(null)
        private set
    var email by mutableStateOf("")
    var name by mutableStateOf("")

    // UI language for the on-screen flow.
    var locale by mutableStateOf(KioskLocale.fromDevice())
        private set

    /** Sets the UI language. */
    fun chooseLocale(next: KioskLocale) {
        locale = next
    }

    // Shabbat gate state and the greeting shown with it.
    var isShabbatLocked by mutableStateOf(false)
        private set
    var shabbatGreeting by mutableStateOf<ShabbatGreeting?>(null)
        private set

    // Timestamp of the last successful Hebcal fetch, or null if none yet.
    var lastHebcalFetchMs by mutableStateOf<Long?>(null)
        private set

    // Loaded Shabbat cache, or null when nothing has been loaded yet.
    private var shabbatCache: ShabbatCache? = null
    val shabbatCacheLoaded: Boolean get() = shabbatCache != null

    // Self-update: true when the server reports a published build newer than
    // this one (versionCode 12) and an APK URL to fetch it from.
    val updateAvailable: Boolean
        get() = settings.latestAppVersionCode > 0 &&
            settings.latestAppVersionCode > 12 &&
            settings.apkUrl.isNotBlank()

    // Self-update: download + install flow state.
    var updateDownloadState by mutableStateOf<UpdateDownloadState>(UpdateDownloadState.Idle)
        private set

    /** Reason for the last payment failure, or null. */
    var lastPaymentError by mutableStateOf<String?>(null)
        private set

    /** Diagnostic string for a payment failure.
     *
     *  `path` identifies the attempt that produced it. For a [TerminalException],
     *  surfaces Stripe's SDK `errorCode` and message; for everything else it
     *  falls back to the exception message or simple class name. */
    private fun describePaymentFailure(path: String, t: Throwable?): String {
        val label = when (t) {
            is TerminalException -> "${t.errorCode}: ${t.errorMessage}"
            // No exception: the card was declined.
            null -> "card declined"
            else -> t.message ?: t::class.simpleName ?: "unknown error"
        }
        // For example, a decline with no exception gives "[path] card declined".
        return "[$path] $label"
    }

    /** Downloads the published APK and installs it through [AppUpdater].
     *  No-op without an install source or while already downloading. */
    fun downloadAndInstallUpdate() {
        val url = settings.apkUrl
        if (url.isBlank() || updateDownloadState is UpdateDownloadState.Downloading) return
        viewModelScope.launch {
            // -1f marks progress as unknown. It is used until the first callback arrives and
            // whenever the total size is not positive.
            updateDownloadState = UpdateDownloadState.Downloading(-1f)
            val result = AppUpdater.downloadAndInstall(getApplication(), url) { read, total ->
                updateDownloadState =
                    UpdateDownloadState.Downloading(if (total > 0) read.toFloat() / total else -1f)
            }
            // The state always leaves Downloading here. It goes back to Idle on success, or to
            // Failed carrying the error message.
            updateDownloadState = result.fold(
                onSuccess = { UpdateDownloadState.Idle },
                onFailure = {
                    Log.w("KioskViewModel", "self-update failed", it)
                    UpdateDownloadState.Failed(it.message ?: "Unknown error")
                }
            )
        }
    }

    fun dismissUpdateError() {
        // Only a Failed state is cleared, so dismissing never interrupts a download in progress.
        if (updateDownloadState is UpdateDownloadState.Failed) updateDownloadState = UpdateDownloadState.Idle
    }

    val terminalState: StateFlow<TerminalState>

    val offlineQueue: StateFlow<OfflineQueue>

    private var pendingOffline: PendingOffline? = null

    val offlineDonationsSupported: Boolean
        get() = settings.paymentMethod == PaymentMethod.BLUETOOTH_READER

    fun selectAmount(cents: Int) {
        amountCents = cents
        // Warm the backend as soon as an amount is chosen, so it is ready by
        // the time the charge is created.
        warmBackend()
    }

    /** Fire-and-forget wake ping. Fires only with a license key set and while
     *  online; failures are logged and ignored.
     *
     *  Each kind of ping is rate-limited to one per 45s by its own timestamp,
     *  so a recent cheap wake never suppresses a database wake. */
    private var lastWarmupMs = 0L

    /** Same idea as [lastWarmupMs], but for pings that also wake the database. */
    private var lastDatabaseWarmupMs = 0L

    fun warmBackend(wakeDatabase: Boolean = true) {
        val now = System.currentTimeMillis()
        val lastMs = if (wakeDatabase) lastDatabaseWarmupMs else lastWarmupMs
        // With the default `wakeDatabase = true`, only [lastDatabaseWarmupMs] gates the call.
        if (now - lastMs < 45_000) return
        // This check and the offline one both return before any timestamp is written, so a call
        // with no key or no network never starts the 45s window.
        if (licenseKey.isNullOrBlank()) return
        // Skip while offline without touching the timestamps, so the next
        // online call warms at once.
        if (!isOnline.value) return
        // A database wake also stamps the cheap-wake time, but a cheap wake never stamps the
        // database time. For example, a database wake at 0s makes a cheap call at 30s return
        // early, while a cheap wake at 0s still lets a database call at 30s through.
        lastWarmupMs = now
        if (wakeDatabase) lastDatabaseWarmupMs = now
        viewModelScope.launch {
            runCatching { api.warmup(wakeDatabase = wakeDatabase) }
                .onFailure { Log.d("KioskViewModel", "warmup ping failed (harmless)", it) }
        }
    }

    fun clearAmount() {
        amountCents = null
    }

    fun chooseCadence(value: Cadence) {
        cadence = value
    }

    /** Best-effort cancel of the current payment intent when it won't be
     *  charged. A no-op once collection completed. Fire-and-forget; a failed
     *  cancel is only logged. */
    fun cancelCurrentPaymentIntent() {
        if (collectComplete) return
        pendingOffline = null
        // The id is copied into a local before the fields are cleared below, so the launched
        // cancel still gets it. [pendingOffline] is dropped even when there is no intent to
        // cancel.
        val intentId = paymentIntentId ?: return
        viewModelScope.launch {
            runCatching { api.cancelPaymentIntent(intentId) }
                .onFailure { Log.w("KioskViewModel", "cancel-payment-intent failed for $intentId; Stripe will auto-expire it", it) }
        }
        // These fields are cleared right away, without waiting for the cancel request, so later
        // calls find no intent and return early.
        paymentIntentId = null
        paymentClientSecret = null
    }

}
