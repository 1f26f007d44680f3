package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.Cadence
import com.prinonia.kiosk.api.HebcalClient
import com.prinonia.kiosk.data.DeviceIdStore
import com.prinonia.kiosk.data.KioskLocale
import com.prinonia.kiosk.data.KioskLockStore
import com.prinonia.kiosk.data.KioskPinStore
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.LicenseKeyStore
import com.prinonia.kiosk.data.NetworkMonitor
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatGreeting
import com.prinonia.kiosk.data.ShabbatStore
import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator
import com.prinonia.kiosk.stripe.OfflineQueue
import com.prinonia.kiosk.stripe.TerminalManager
import com.prinonia.kiosk.stripe.TerminalState
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Holds the kiosk's screen state in Compose state objects, so the UI recomposes when a value
 * changes. The init blocks start the background loops, which live as long as viewModelScope.
 */
class KioskViewModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient.shared

    private val settingsCache = SettingsCache(application)
    private val licenseKeyStore = LicenseKeyStore(application)
    private val deviceIdStore = DeviceIdStore(application)
    private val pinStore = KioskPinStore(application)
    private val kioskLockStore = KioskLockStore(application)

    var kioskLockEnabled: Boolean
        get() = kioskLockEnabledState.value
        private set(value) { kioskLockEnabledState.value = value }
    private val kioskLockEnabledState = mutableStateOf(false)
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
    val isOnline = networkMonitor.isOnline()

    var lastSettingsFetchMs: Long?
        get() = lastSettingsFetchMsState.value
        set(value) { lastSettingsFetchMsState.value = value }
    private val lastSettingsFetchMsState = mutableStateOf<Long?>(null)

    val readerPermissionsGranted: Boolean
        get() = readerPermissionsGrantedState.value

    private val readerPermissionsGrantedState = mutableStateOf(false)

    var settingsRestoredFromCache: Boolean
        get() = settingsRestoredFromCacheState.value
        private set(value) { settingsRestoredFromCacheState.value = value }

    private var settingsRestoredFromCacheState = mutableStateOf(false)

    var licenseKey: String?
        get() = licenseKeyState.value
        private set(value) { licenseKeyState.value = value }
    private val licenseKeyState = mutableStateOf<String?>(null)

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
            api.setLicenseKey(effective)

            // Push the device id to the API client; an empty id is used if it
            // can't be loaded.
            val deviceId = runCatching {
                deviceIdStore.loadOrCreate()
            }.getOrElse { err ->
                Log.w("KioskViewModel", "device id unavailable", err)
                ""
            }
            api.setDeviceId(deviceId)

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

    var amountCents: Long?
        get() = amountCentsState.value
        set(value) { amountCentsState.value = value }
    private val amountCentsState = mutableStateOf<Long?>(null)

    var cadence: Cadence
        get() = cadenceState.value
        set(value) { cadenceState.value = value }
    private val cadenceState = mutableStateOf(Cadence.OneTime)

    var email: String
        get() = emailState.value
        set(value) { emailState.value = value }
    private val emailState = mutableStateOf("")

    var name: String
        get() = nameState.value
        set(value) { nameState.value = value }
    private val nameState = mutableStateOf("")

    // Kiosk UI locale. always initialize to EN on cold start
    var locale: KioskLocale
        get() = localeState.value
        set(value) { localeState.value = value }
    private val localeState = mutableStateOf(KioskLocale.EN)

    var settings: KioskSettings
        get() = settingsState.value
        private set(value) { settingsState.value = value }
    private val settingsState = mutableStateOf(KioskSettings.defaults)

    // True while the kiosk is locked for Shabbat.
    val isShabbatLocked: Boolean
        get() = isShabbatLockedState.value

    private val isShabbatLockedState = mutableStateOf(false)

    private var shabbatCache: ShabbatCache? = null

    var shabbatGreeting: ShabbatGreeting
        get() = shabbatGreetingState.value
        private set(value) { shabbatGreetingState.value = value }
    private val shabbatGreetingState = mutableStateOf(ShabbatGreeting.SHABBAT)

    private var lastHebcalFetchMs: Long?
        get() = lastHebcalFetchMsState.value
        set(value) { lastHebcalFetchMsState.value = value }
    private val lastHebcalFetchMsState = mutableStateOf<Long?>(null)

    var updateDownloadState: UpdateDownloadState
        get() = updateDownloadStateState.value
        private set(value) { updateDownloadStateState.value = value }
    private val updateDownloadStateState = mutableStateOf<UpdateDownloadState>(UpdateDownloadState.Idle)

    var lastPaymentError: String?
        get() = lastPaymentErrorState.value
        private set(value) { lastPaymentErrorState.value = value }
    private val lastPaymentErrorState = mutableStateOf<String?>(null)

    // Stripe Terminal state stream. Forwarded straight from TerminalManager.
    val terminalState: StateFlow<TerminalState> = TerminalManager.state

    // Live snapshot of the offline-charge queue. Forwarded from the coordinator singleton.
    val offlineQueue: StateFlow<OfflineQueue> = OfflinePaymentCoordinator.queue

    init {
        // Daily settings refresh, once a license key is set.
        viewModelScope.launch {
            // 24 * 60 * 60 * 1_000L = 86,400,000 ms. The L suffix keeps the product a Long. The
            // first refresh comes a full day after launch.
            delay(24 * 60 * 60 * 1_000L)
            while (true) {
                if (!licenseKey.isNullOrBlank()) {
                    loadSettings()
                }
                delay(24 * 60 * 60 * 1_000L)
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
                delay(10_000L)
            }
        }

        // Keep the backend warm: every 13 min between 06:00 and 23:00 local,
        // except while Shabbat-locked.
        viewModelScope.launch {
            // 13 * 60 * 1_000L = 780,000 ms between pings, with the first one 13 minutes after
            // launch.
            delay(13 * 60 * 1_000L)
            while (true) {
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // HOUR_OF_DAY 6..22 is inclusive, so pings run from 06:00 through 22:59 and stop
                // at 23:00.
                if (hour in 6..22 && !isShabbatLocked) {
                    warmBackend(wakeDatabase = false)
                }
                delay(13 * 60 * 1_000L)
            }
        }

        viewModelScope.launch {
            // Only logs transitions. collectLatest drops any state that arrives while a log call
            // is still running.
            TerminalManager.state.collectLatest { state ->
                Log.d("KioskViewModel", "terminal state: $state")
            }
        }
    }

    var collectComplete: Boolean
        get() = collectCompleteState.value
        set(value) { collectCompleteState.value = value }
    private val collectCompleteState = mutableStateOf(false)

    // Server payment intent id and client secret for the current payment.
    var paymentIntentId: String?
        get() = paymentIntentIdState.value
        set(value) { paymentIntentIdState.value = value }
    private val paymentIntentIdState = mutableStateOf<String?>(null)

    var paymentClientSecret: String?
        get() = paymentClientSecretState.value
        set(value) { paymentClientSecretState.value = value }
    private val paymentClientSecretState = mutableStateOf<String?>(null)

}
