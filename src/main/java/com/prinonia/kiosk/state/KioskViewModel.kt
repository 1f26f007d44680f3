package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.AttachReceiptRequest
import com.prinonia.kiosk.api.Cadence
import com.prinonia.kiosk.api.CreatePaymentIntentRequest
import com.prinonia.kiosk.api.HebcalClient
import com.prinonia.kiosk.api.KioskSettingsResponse
import com.prinonia.kiosk.data.DeviceIdStore
import com.prinonia.kiosk.data.KioskLocale
import com.prinonia.kiosk.data.KioskLockStore
import com.prinonia.kiosk.data.KioskPinStore
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.LicenseKeyStore
import com.prinonia.kiosk.data.NetworkMonitor
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.PaymentMethod
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatGreeting
import com.prinonia.kiosk.data.ShabbatStore
import com.prinonia.kiosk.data.greetingForWindow
import com.prinonia.kiosk.data.mergeShabbatWindows
import com.prinonia.kiosk.data.pairHebcalItemsIntoWindows
import com.prinonia.kiosk.stripe.OFFLINE_MAX_PER_DONATION_CENTS
import com.prinonia.kiosk.stripe.OFFLINE_MAX_STORED_CENTS
import com.prinonia.kiosk.stripe.OFFLINE_REF_KEY
import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator
import com.prinonia.kiosk.stripe.OfflineQueue
import com.prinonia.kiosk.stripe.TerminalManager
import com.prinonia.kiosk.stripe.TerminalState
import com.prinonia.kiosk.update.AppUpdater
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException
import io.ktor.client.plugins.ClientRequestException
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Survives configuration changes as an AndroidViewModel. The mutableStateOf fields trigger Compose
 * recomposition when changed.
 *
 * Holds the kiosk's screen state in Compose state objects, so the UI recomposes when a value
 * changes. The init blocks start the background loops, which live as long as viewModelScope.
 */
class KioskViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * 13 × 60_000 = 780_000 ms.
         */
        const val WARMUP_INTERVAL_MS = 780_000L // 13 minutes
        const val WARMUP_DEBOUNCE_MS = 45_000L
        const val SHABBAT_PREVIEW_DURATION_MS = 5_000L
        const val READER_RETRY_INTERVAL_MS = 10_000L
        /**
         * Delays between loadSettings retries, in milliseconds, indexed by settingsRetryAttempt.
         */
        val SETTINGS_RETRY_BACKOFF_MS = longArrayOf(
            2_000L,
            5_000L,
            15_000L,
            60_000L,
        )
        /**
         * Forward-drain retry delays: 3 s, 15 s, 1 min, 5 min.
         */
        val FORWARD_DRAIN_BACKOFF_MS = longArrayOf(3_000L, 15_000L, 60_000L, 5 * 60_000L)
        /**
         * 24 × 60 × 60_000 = 86_400_000 ms.
         */
        const val HEARTBEAT_INTERVAL_MS = 24 * 60 * 60_000L // 24 hours
    }

    /** The shared API client. */
    val api: ApiClient = ApiClient.shared

    private val settingsCache = SettingsCache(application)
    private val licenseKeyStore = LicenseKeyStore(application)
    private val deviceIdStore = DeviceIdStore(application)
    private val pinStore = KioskPinStore(application)
    // Kiosk lock setting, persisted through [kioskLockStore].
    private val kioskLockStore = KioskLockStore(application)

    /** Whether the screen's kiosk-lock mode is on. */
    var kioskLockEnabled by mutableStateOf(false)
        private set
    // Offline-retry queue for attach-receipt calls, the offline contact store
    // and the connectivity flag.
    private val attachQueue = ReceiptAttachQueue.shared(application)
    private val offlineReceiptStore = OfflineReceiptStore.shared(application)
    private val pairedReaderStore = PairedReaderStore(application)
    /**
     * Started here so that isOnline below is read from a running monitor; this line must stay
     * above isOnline.
     */
    private val networkMonitor = NetworkMonitor(application).also { it.start() }
    private val hebcalClient = HebcalClient()
    private val shabbatStore = ShabbatStore(application)
    // Whether the device is online; backend warmups are skipped while offline.
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline()

    // Timestamp of the last settings fetch, or null if none yet.
    var lastSettingsFetchMs by mutableStateOf<Long?>(null)
        private set

    // Whether the card-reader permissions were granted; set from
    // [onReaderPermissionsResolved].
    var readerPermissionsGranted by mutableStateOf(false)
        private set

    // True when the values currently in `settings` were restored from the
    // persisted cache rather than fetched from the server this launch.
    var settingsRestoredFromCache by mutableStateOf(false)
        private set

    // License key; the backend is only warmed once one is set.
    var licenseKey by mutableStateOf<String?>(null)
        private set

    // ── Form state ──
    /**
     * Whole cents, so 1800 means 18.00.
     */
    var amountCents by mutableStateOf<Int?>(null)
        private set
    var cadence by mutableStateOf(Cadence.OneTime)
        private set
    var email by mutableStateOf("")
    var name by mutableStateOf("")
    // Kiosk UI locale. always initialize to EN on cold start
    var locale by mutableStateOf(KioskLocale.EN)
        private set

    // ── Settings ──
    // Kiosk configuration from the server.
    var settings by mutableStateOf(KioskSettings.Defaults)
        private set

    /** Shabbat kiosk-lock: true while the Shabbat block is in force. */
    var isShabbatLocked by mutableStateOf(false)
        private set
    var shabbatGreeting by mutableStateOf(ShabbatGreeting.SHABBAT)
        private set

    // Timestamp of the last successful Hebcal fetch, or null if none yet.
    var lastHebcalFetchMs by mutableStateOf<Long?>(null)
        private set

    // Loaded Shabbat cache, or null when nothing has been loaded yet.
    private var shabbatCache: ShabbatCache? = null
    val shabbatCacheLoaded: Boolean get() = shabbatCache != null

    // ── Update state ──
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

    // ── Terminal ──
    // Stripe Terminal state stream. Forwarded straight from TerminalManager.
    val terminalState: StateFlow<TerminalState> = TerminalManager.state

    // Live snapshot of the offline-charge queue. Forwarded from the coordinator singleton.
    val offlineQueue: StateFlow<OfflineQueue> = OfflinePaymentCoordinator.queue

    /** True once card collection has finished for the current payment. */
    var collectComplete by mutableStateOf(false)
        private set

    /** Backend-issued PaymentIntent id; null until [startPayment] succeeds online. */
    var paymentIntentId by mutableStateOf<String?>(null)
        private set
    /** Client secret of the backend-issued PaymentIntent; null while none is active. */
    var paymentClientSecret by mutableStateOf<String?>(null)
        private set
    // Identifies the current payment attempt; callbacks from older attempts compare against it.
    private var paymentSession: Long = 0L
    // Set once a receipt finalize path has run for the current payment.
    private var receiptFinalized: Boolean = false
    // Set once the reader confirms a charge in the current payment session.
    private var chargeConfirmed: Boolean = false
    // The parked offline charge awaiting collectAndConfirmCurrentPayment. Cleared after use.
    private var pendingOffline: PendingOffline? = null

    // When an offline-authorized payment is confirmed there is no Stripe
    // PaymentIntent yet. The donor's email/name are persisted against the
    // offline ref in OfflineReceiptStore until the payment has been forwarded.
    // `confirmedOfflineRef` holds the current ref (null when PI-backed).
    private var confirmedOfflineRef: String? = null

    /** Settings fetch attempt counter (backoff SETTINGS_RETRY_BACKOFF_MS). */
    private var settingsRetryAttempt = 0
    /**
     * Keeping the Job allows a pending settings retry to be cancelled or checked.
     */
    private var settingsRetryJob: Job? = null

    // ── Warmup ──
    private var shabbatPreviewJob: Job? = null

    /**
     * Initializers and init blocks run in declaration order. State declared further down exists
     * only once construction reaches it, so these coroutines must not touch it before then.
     */
    init {
        viewModelScope.launch {
            // Prefer a saved key, fall back to the seed key once, then persist the seed.
            val stored = licenseKeyStore.load()
            val seed = "REPLACE_WITH_ORG_LICENSE_KEY"
                .takeIf { it.isNotBlank() && it != "REPLACE_WITH_ORG_LICENSE_KEY" }
            val effective = when {
                // A stored key always wins over the seed, so a key saved later is never
                // overwritten on relaunch.
                stored.isNotBlank() -> stored
                seed != null -> {
                    licenseKeyStore.save(seed)
                    seed
                }
                else -> ""
            }
            licenseKey = effective
            api.licenseKey = effective

            // Push the device id to the API client; an empty id is used if it
            // can't be loaded.
            val deviceId = runCatching {
                deviceIdStore.loadOrCreate()
            }.getOrElse { err ->
                Log.w("KioskViewModel", "device id unavailable", err)
                ""
            }
            api.deviceId = deviceId

            // Restore the persisted Kiosk mode switch so it survives a relaunch.
            kioskLockEnabled = kioskLockStore.get()

            // Apply cached settings right away.
            settingsCache.load()?.let { cached ->
                settings = cached
                // Lets the UI tell cached settings apart from freshly fetched ones until a fetch
                // replaces them.
                settingsRestoredFromCache = true
            }

            // Restore the persisted Hebcal cache, then re-evaluate the
            // Shabbat lock state.
            shabbatStore.load()?.let { cache ->
                shabbatCache = cache
                // Taking the fetch time from the cache makes refresh timing count from the last
                // real fetch, not from app launch.
                lastHebcalFetchMs = cache.fetchedAtEpochMs
            }
            refreshShabbatLockState()
        }

        // Used to drain the queue on network reconnect.
        viewModelScope.launch {
            // collectLatest cancels a drain still in progress when connectivity flips, so going
            // offline stops retrying at once.
            isOnline.collectLatest { nowOnline ->
                if (nowOnline) drainWithBackoff()
            }
        }

        // Prune entries that can never be sent, drain the attach queue if it
        // still holds entries, then prune offline receipts that are too old.
        viewModelScope.launch {
            // Pruning runs before the emptiness check, so entries that can never send do not
            // trigger a drain on their own.
            val pruned = attachQueue.prune()
            if (pruned > 0) {
                Log.w(
                    "KioskViewModel",
                    "pruned $pruned attach-queue entr(ies) that will never send",
                )
            }
            if (attachQueue.list().isNotEmpty()) {
                drainWithBackoff()
            }

            val prunedReceipts = offlineReceiptStore.prune()
            if (prunedReceipts > 0) {
                Log.w(
                    "KioskViewModel",
                    "pruned $prunedReceipts offline receipt(s) too old to reconcile",
                )
            }
        }

        viewModelScope.launch {
            // Each forwarded offline payment restarts the drain; a drain still running is
            // cancelled and begun again.
            OfflinePaymentCoordinator.forwarded.collectLatest {
                drainWithBackoff()
            }
        }

        // Every minute, re-evaluate the Shabbat lock state and refresh the
        // Hebcal schedule when it is due.
        viewModelScope.launch {
            // The first check waits a minute because the launch above already evaluates the lock
            // state at startup.
            delay(60_000L)
            while (true) {
                refreshShabbatLockState()
                if (shouldRefreshHebcal()) refreshShabbatSchedule()
                delay(60_000L)
            }
        }
    }

    init {
        // Daily settings refresh, once a license key is set.
        viewModelScope.launch {
            // The first refresh comes a full day after launch.
            delay(HEARTBEAT_INTERVAL_MS)
            while (true) {
                if (!licenseKey.isNullOrBlank()) {
                    loadSettings()
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }

        // Self-heal: if the reader drops at any point, retry discovery every
        // 10 s so the kiosk comes back automatically.
        viewModelScope.launch {
            while (true) {
                val current = TerminalManager.state.value
                // Idle counts as needing a retry, so a reader that was never connected is
                // discovered the same way as one that dropped.
                val needsRetry = current is TerminalState.Error ||
                    current is TerminalState.NoReader ||
                    current is TerminalState.Idle
                // Discovery needs both a license key and a Stripe location. Until settings supply
                // a location, the loop only sleeps.
                val configured = licenseKey?.isNotBlank() == true &&
                    settings.stripeLocationId.isNotBlank()
                if (needsRetry && configured && readerPermissionsGranted) {
                    TerminalManager.discoverAndConnect(
                        settings.paymentMethod,
                        settings.stripeLocationId,
                        pairedReaderStore,
                    )
                }
                // The 10 s wait begins after discoverAndConnect returns, so attempts never overlap
                // within this loop.
                delay(READER_RETRY_INTERVAL_MS)
            }
        }

        // Keep the backend warm: every 13 min between 06:00 and 23:00 local,
        // except while Shabbat-locked.
        viewModelScope.launch {
            // The first ping comes 13 minutes after launch.
            delay(WARMUP_INTERVAL_MS)
            while (true) {
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // HOUR_OF_DAY 6..22 is inclusive, so pings run from 06:00 through 22:59 and stop
                // at 23:00.
                if (hour in 6..22 && !isShabbatLocked) {
                    warmBackend(wakeDatabase = false)
                }
                delay(WARMUP_INTERVAL_MS)
            }
        }

        viewModelScope.launch {
            // Logs transitions and hands them to the API client. collectLatest drops any state
            // that arrives while a log call is still running.
            TerminalManager.state.collectLatest { state ->
                Log.d("KioskViewModel", "terminal state: $state")
                // The backend learns the reader's state through the headers of the next request.
                updateReaderStatus(state)
            }
        }
    }

    fun updateKioskLockEnabled(enabled: Boolean) {
        // The in-memory value changes at once. Persisting it runs in the background, so the UI
        // does not wait for the store.
        kioskLockEnabled = enabled
        viewModelScope.launch {
            kioskLockStore.set(enabled)
        }
    }

    fun onReaderPermissionsResolved(granted: Boolean) {
        readerPermissionsGranted = granted
    }

    /** Sets the UI language. */
    fun chooseLocale(next: KioskLocale) {
        locale = next
    }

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
        if (now - lastMs < WARMUP_DEBOUNCE_MS) return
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

    /**
     * Reset all selection state to defaults, be it a successful payment or cancel.
     *
     * Terminal reader state is not torn down here; only kiosk-side selection state is cleared.
     */
    fun reset() {
        // A charge that went through but was never finalized is finalized without donor
        // details. Fire-and-forget: reset doesn't wait for the finalize call.
        val pendingIntent = paymentIntentId
        // Only an online intent whose charge was confirmed and whose receipt isn't finalized yet
        // is finalized here, with null donor details.
        if (pendingIntent != null && chargeConfirmed && !receiptFinalized) {
            viewModelScope.launch {
                fireFinalize(pendingIntent, null, null)
            }
        }

        amountCents = null
        cadence = Cadence.OneTime
        email = ""
        name = ""
        paymentIntentId = null
        paymentClientSecret = null
        pendingOffline = null
        confirmedOfflineRef = null
        receiptFinalized = false
        chargeConfirmed = false
        collectComplete = false
        locale = KioskLocale.EN
        paymentSession += 1L
    }

    /**
     * Start a payment against the backend and return the PaymentIntent
     * `client_secret` for the SDK, or the offline reference when the offline
     * path is taken. Returns failure with a readable reason on any step.
     */
    suspend fun startPayment(): Result<String> {
        val cents = amountCents ?: return Result.failure(IllegalStateException("no amount selected"))
        // Each attempt gets a new session number, as does reset, so state from an earlier attempt
        // carries an older value.
        paymentSession += 1L
        collectComplete = false
        chargeConfirmed = false
        receiptFinalized = false
        confirmedOfflineRef = null
        lastPaymentError = null
        // Blank input becomes null, so no empty donor fields go to the backend or into offline
        // metadata.
        val emailValue = email.trim().ifEmpty { null }
        val nameValue = name.trim().ifEmpty { null }
        val request = CreatePaymentIntentRequest(
            amountCents = cents,
            cadence = cadence,
            email = emailValue,
            name = nameValue,
        )
        // An offline tablet doesn't call the backend at all. Online, a failed create
        // falls back to the offline path unless the backend refused the request.
        if (!isOnline.value) {
            // Without a connection only one-time donations can proceed; the monthly check comes
            // first.
            return if (cadence == Cadence.OneTime) {
                startOfflinePayment(cents, emailValue, nameValue)
            } else {
                Result.failure(IllegalStateException(
                    "monthly donations require a connection"
                ))
            }
        }
        return try {
            val response = api.createPaymentIntent(request)
            paymentIntentId = response.paymentIntentId
            paymentClientSecret = response.clientSecret
            Result.success(response.clientSecret)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; otherwise the Throwable branch would treat it
            // as a backend failure and start an offline payment.
            throw e
        } catch (t: Throwable) {
            Log.w("KioskViewModel", "create-payment-intent failed", t)
            // Falls back to the exception's class name, then a fixed string, so the error text is
            // never empty.
            val detail = t.message ?: t::class.simpleName ?: "unknown error"
            lastPaymentError = "[backend] $detail"
            // A 4xx (ClientRequestException) means the backend rejected the request, so it fails
            // outright. Network errors, server errors and parse failures on a one-time donation
            // still fall back offline, with lastPaymentError already set.
            if (cadence == Cadence.OneTime && !isBackendRefusal(t)) {
                startOfflinePayment(cents, emailValue, nameValue)
            } else {
                Result.failure(t)
            }
        }
    }

    /**
     * Whether a backend-call failure is an explicit rejection (a 4xx response), which
     * surfaces as a hard failure instead of routing to the offline-donation path.
     */
    private fun isBackendRefusal(t: Throwable): Boolean =
        t is ClientRequestException

    // Creates an offline PaymentIntent on the terminal and remembers it as the pending
    // offline donation; returns the offline reference.
    private suspend fun startOfflinePayment(
        cents: Int,
        emailUpfront: String?,
        nameUpfront: String?,
    ): Result<String> {
        val refusal = offlineRefusal(cents)
        if (refusal != null) {
            Log.w("KioskViewModel", "offline donation refused: $refusal")
            return Result.failure(IllegalStateException(refusal))
        }
        // A fresh random reference identifies this offline donation in its metadata and is what
        // the caller gets back.
        val ref = UUID.randomUUID().toString()
        val metadata = buildMap {
            put("source", "pushko")
            put("cadence", "one_time")
            put(OFFLINE_REF_KEY, ref)
            put("offline_taken_at_ms", System.currentTimeMillis().toString())
            // device_id is left out of the metadata when blank rather than sent empty.
            if (api.deviceId.isNotBlank()) {
                put("device_id", api.deviceId)
            }
            if (emailUpfront != null) {
                put("donor_email", emailUpfront)
            }
            if (nameUpfront != null) {
                put("donor_name", nameUpfront)
            }
        }
        return TerminalManager.createOfflinePaymentIntent(cents, "usd", metadata).fold(
            onSuccess = { intent ->
                pendingOffline = PendingOffline(ref, cents, intent, emailUpfront, nameUpfront)
                paymentIntentId = null
                paymentClientSecret = null
                Result.success(ref)
            },
            onFailure = { Result.failure(it) },
        )
    }

    // Offline path. Reason an offline donation is refused, or null when the donation
    // should proceed. Checks run cheapest-first.
    private suspend fun offlineRefusal(cents: Int): String? {
        if (!offlineDonationsSupported) {
            return "offline needs the Bluetooth reader; Stripe's Tap to Pay on Android has no offline mode"
        }
        // Monthly donations need a live connection.
        if (cadence != Cadence.OneTime) {
            return "monthly donations need a live connection to save the card"
        }
        // Per-transaction cap.
        if (cents > OFFLINE_MAX_PER_DONATION_CENTS) {
            return "amount $cents exceeds the offline cap of 36000 cents"
        }
        // Per-tablet cap: the larger of the un-forwarded receipts held on this tablet and
        // the terminal's stored offline queue becomes the baseline.
        val pending = offlineReceiptStore.pendingTotalCents()
        val queued = OfflinePaymentCoordinator.queue.value.storedCents.toInt()
        // The larger of the two totals is the baseline, not their sum. Example: 300000 pending and
        // 250000 queued gives a baseline of 300000, so a 36000 donation (336000) passes but 61000
        // (361000) is refused.
        val baseline = maxOf(pending, queued)
        if (baseline + cents > OFFLINE_MAX_STORED_CENTS) {
            return "tablet already holds $baseline cents un-forwarded; adding $cents would exceed 360000"
        }
        return null
    }

    /**
     * Attach the donor's email + name to the current payment. Called when the
     * donor submits the email dialog (Continue). A blank email is rejected.
     *
     * For offline payments that have not been forwarded yet, the contact is
     * persisted against the offline ref and the receipt is reported as queued.
     */
    suspend fun attachReceiptForCurrentPayment(): AttachResult {
        // Trimming means a whitespace-only email is rejected as blank.
        val contactEmail = email.trim()
        if (contactEmail.isEmpty()) {
            return AttachResult.Error(
                "Please enter a valid email.",
            )
        }
        // A blank name is sent as null, not as an empty string.
        val contactName: String? = name.trim().ifEmpty { null }

        // Offline path: persist the contact until the payment is forwarded.
        val offlineRef = confirmedOfflineRef
        if (offlineRef != null) {
            // Already forwarded? Fire the finalize immediately.
            val drained = OfflinePaymentCoordinator.forwardedIdFor(offlineRef)
            if (drained != null) {
                val result = fireFinalize(drained, contactEmail, contactName)
                receiptFinalized = true
                return result
            }
            // Otherwise persist the contact against the offline ref.
            offlineReceiptStore.setContact(offlineRef, contactEmail, contactName)
            receiptFinalized = true
            // The payment may have been forwarded in the meantime.
            val fid = OfflinePaymentCoordinator.forwardedIdFor(offlineRef)
            // Closes the gap where forwarding finished between the first lookup and setContact.
            // Finalize fires only when the ref now has a forwarded id and its stored entry is
            // gone; otherwise the stored contact is kept and Queued is returned.
            if (fid != null && !offlineReceiptStore.contains(offlineRef)) {
                return fireFinalize(fid, contactEmail, contactName)
            }
            return AttachResult.Queued
        }

        val intentId = paymentIntentId
            ?: return AttachResult.Error(
                "No payment to attach. Please start over.",
            )
        val result = fireFinalize(intentId, contactEmail, contactName)
        receiptFinalized = true
        return result
    }

    /**
     * Finalize the receipt without donor contact details. Offline payments are
     * only reported as queued; otherwise an anonymous attach-receipt is fired
     * against the current PaymentIntent id.
     */
    suspend fun finalizeAnonymous(): AttachResult {
        // The offline path stores nothing for an anonymous receipt and only reports Queued.
        if (confirmedOfflineRef != null) {
            receiptFinalized = true
            return AttachResult.Queued
        }
        val intentId = paymentIntentId
            ?: return AttachResult.Error("No payment to finalize.")
        val result = fireFinalize(intentId, null, null)
        receiptFinalized = true
        return result
    }

    /** Fire-and-forget variant of [finalizeAnonymous]. */
    fun triggerFinalizeAnonymous() {
        // Set before launching so the flag is already true when this returns, before the coroutine
        // has run.
        receiptFinalized = true
        viewModelScope.launch { finalizeAnonymous() }
    }

    /** Fire the attach-receipt call immediately online, else enqueue for retry. */
    internal suspend fun fireFinalize(
        intentId: String,
        email: String?,
        name: String?,
    ): AttachResult {
        // Offline and failed calls both end up in the queue, so callers get Queued rather than an
        // Error.
        if (!isOnline.value) {
            attachQueue.enqueue(intentId, email, name)
            return AttachResult.Queued
        }
        return try {
            api.attachReceipt(AttachReceiptRequest(intentId, email, name))
            AttachResult.Sent
        } catch (e: Throwable) {
            Log.w("KioskViewModel", "attach-receipt failed, queueing", e)
            attachQueue.enqueue(intentId, email, name)
            AttachResult.Queued
        }
    }

    /** Drain the attach queue after each backoff delay until it is empty or the
     *  delays are used up. */
    internal suspend fun drainWithBackoff() {
        // One drain per delay, so the number of attempts equals the array length; an empty array
        // drains nothing.
        for (delayMs in FORWARD_DRAIN_BACKOFF_MS) {
            delay(delayMs)
            drainAttachQueue()
            OfflinePaymentCoordinator.refresh()
            // Refresh runs between the drain and this check; stop early once the queue is empty.
            if (attachQueue.list().isEmpty()) return
        }
    }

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
            delay(delayMs)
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

    /** Collects and confirms the current payment on the reader: the parked offline charge if
     *  there is one, otherwise the online intent identified by its client secret. */
    suspend fun collectAndConfirmCurrentPayment(): Result<Unit> {
        // Captured before collection starts. A callback whose session no longer matches
        // paymentSession belongs to an abandoned attempt and leaves the current state alone.
        val session = paymentSession
        val offline = pendingOffline
        return if (offline != null) {
            val outcome: Result<PaymentIntent> = TerminalManager.collectAndConfirm(
                offline.intent,
                onCollected = { if (session == paymentSession) collectComplete = true },
                onConfirmed = {
                    if (session == paymentSession) {
                        // The recording launched below runs even when the session is stale, so a
                        // confirmed offline charge is still recorded after the operator moves on.
                        chargeConfirmed = true
                        confirmedOfflineRef = offline.ref
                    }
                    viewModelScope.launch { recordConfirmedOffline(offline, session) }
                },
            )
            // Cleared whatever the outcome, so a retry needs a newly parked charge.
            pendingOffline = null
            outcome.onFailure {
                lastPaymentError = describePaymentFailure("offline", it)
            }
            outcome.onSuccess {
                OfflinePaymentCoordinator.refresh()
            }
            // Drops the PaymentIntent, so callers see only success or failure.
            outcome.map { }
        } else {
            val clientSecret = paymentClientSecret
                ?: return Result.failure(IllegalStateException("No payment client_secret"))
            // Captured up front because a newer session may replace paymentIntentId while
            // collection is suspended.
            val abandonedIntent = paymentIntentId
            // Set by onConfirmed, so a failure reported after confirmation is not treated as a
            // decline.
            var confirmed = false
            val outcome: Result<PaymentIntent> = TerminalManager.collectAndConfirm(
                clientSecret,
                onCollected = { if (session == paymentSession) collectComplete = true },
                onConfirmed = {
                    confirmed = true
                    if (session == paymentSession) {
                        chargeConfirmed = true
                    } else if (abandonedIntent != null) {
                        // The operator has moved on to a newer session; this intent is no longer the visible one.
                        viewModelScope.launch { finalizeOrphanedPayment(abandonedIntent) }
                    }
                },
            )
            outcome.onFailure {
                // Only an unconfirmed failure clears and cancels the intent. Once confirmed, the
                // charge stands and its intent is kept.
                if (!confirmed) {
                    lastPaymentError = describePaymentFailure("online", it)
                    // Drop this session's intent and secret so a retry starts fresh.
                    if (session == paymentSession) {
                        // Cleared only while this is still the live session, so a newer attempt's
                        // intent and secret survive.
                        paymentIntentId = null
                        paymentClientSecret = null
                    }
                    // Cancel the declined intent; Stripe expires it on its own if this fails.
                    if (abandonedIntent != null) {
                        viewModelScope.launch {
                            try { api.cancelPaymentIntent(abandonedIntent) } catch (e: Throwable) {
                                Log.w("KioskViewModel", "cancel of declined PI $abandonedIntent failed; Stripe will auto-expire it", e)
                            }
                        }
                    }
                }
            }
            outcome.map { }
        }
    }

    /** Records a confirmed offline charge locally and, once it has been forwarded, either adopts
     *  the forwarded intent (same session) or queues its receipt details for that intent. */
    internal suspend fun recordConfirmedOffline(offline: PendingOffline, session: Long) {
        // Recorded before the forwarded check, so the receipt details are kept while the charge
        // waits to be forwarded.
        offlineReceiptStore.record(offline.ref, offline.amountCents,
            offline.email, offline.name)
        val forwardedId = OfflinePaymentCoordinator.forwardedIdFor(offline.ref)
        if (forwardedId == null) {
            // Not forwarded yet: only refresh the coordinator.
            OfflinePaymentCoordinator.refresh()
            return
        }
        offlineReceiptStore.take(offline.ref)
        if (session == paymentSession) {
            // Still the live session: adopt the forwarded intent.
            confirmedOfflineRef = null
            paymentIntentId = forwardedId
        } else {
            // Operator moved on: queue the receipt details for the forwarded intent.
            attachQueue.enqueue(forwardedId, offline.email, offline.name)
        }
        OfflinePaymentCoordinator.refresh()
    }

    // ---- service PIN ----

    /** The current service PIN. */
    suspend fun getServicePin(): String = pinStore.get()

    /** Save a new service PIN. */
    suspend fun setServicePin(pin: String) {
        pinStore.set(pin)
    }

    /** Check a candidate against the stored PIN. */
    suspend fun verifyServicePin(input: String): Boolean = pinStore.verify(input)

    /** Whether the stored PIN is still the default. */
    suspend fun isServicePinDefault(): Boolean = pinStore.isDefault()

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
            applySettingsResponse(response)
            // Set last: it swaps the activation screen for the kiosk, which cancels this call's scope.
            licenseKey = trimmed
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
        settings = KioskSettings.Defaults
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
        isShabbatLocked = settings.shabbatBlockEnabled && active != null
        if (isShabbatLocked) {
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
                val updated = settings.copy(shabbatBlockEnabled = response.shabbatBlockEnabled)
                settings = updated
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
        shabbatGreeting =
            greetingForWindow(
                window = null,
                nowEpochMs = System.currentTimeMillis(),
            )
        isShabbatLocked = true
        // Cancelled before relaunching so an earlier preview's pending refresh can't unlock the
        // screen before this preview's 5 seconds are up.
        shabbatPreviewJob?.cancel()
        shabbatPreviewJob = viewModelScope.launch {
            delay(SHABBAT_PREVIEW_DURATION_MS)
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

    internal data class PendingOffline(
        val ref: String,
        val amountCents: Int,
        val intent: PaymentIntent,
        val email: String? = null,
        val name: String? = null,
    )
}
