package com.prinonia.kiosk.state

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.HebcalClient
import com.prinonia.kiosk.data.DeviceIdStore
import com.prinonia.kiosk.data.KioskLockStore
import com.prinonia.kiosk.data.KioskPinStore
import com.prinonia.kiosk.data.LicenseKeyStore
import com.prinonia.kiosk.data.NetworkMonitor
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatStore
import com.prinonia.kiosk.stripe.OfflineQueue
import com.prinonia.kiosk.stripe.TerminalState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * Survives configuration changes as an AndroidViewModel. The mutableStateOf fields trigger Compose
 * recomposition when changed.
 */
class KioskViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * 13 × 60_000 = 780_000 ms.
         */
        const val WARMUP_INTERVAL_MS = 780_000L // 13 минут
        const val WARMUP_DEBOUNCE_MS = 45_000L
        const val SHABBAT_PREVIEW_DURATION_MS = 5_000L
        const val READER_RETRY_INTERVAL_MS = 10_000L
        /**
         * Settings retry delays: 10 s, 30 s, 2 min, 5 min, indexed by settingsRetryAttempt.
         */
        val SETTINGS_RETRY_BACKOFF_MS = longArrayOf(10_000L, 30_000L, 2 * 60_000L, 5 * 60_000L)
        /**
         * Forward-drain retry delays: 3 s, 15 s, 1 min, 5 min.
         */
        val FORWARD_DRAIN_BACKOFF_MS = longArrayOf(3_000L, 15_000L, 60_000L, 5 * 60_000L)
        /**
         * 24 × 60 × 60_000 = 86_400_000 ms.
         */
        const val HEARTBEAT_INTERVAL_MS = 24 * 60 * 60_000L // 24 часа
    }

    /** Общий API-клиент. */
    val api: ApiClient = ApiClient.shared

    /**
     * Reading any lateinit store before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settingsCache: SettingsCache

    private lateinit var licenseKeyStore: LicenseKeyStore
    private lateinit var deviceIdStore: DeviceIdStore
    private lateinit var pinStore: KioskPinStore
    private lateinit var kioskLockStore: KioskLockStore

    /** Включён ли kiosk-lock режим экрана. */
    var kioskLockEnabled by mutableStateOf(false)
    /**
     * ReceiptAttachQueue is an object, so every ViewModel instance shares this one queue.
     */
    private val attachQueue: ReceiptAttachQueue = ReceiptAttachQueue

    private lateinit var offlineReceiptStore: OfflineReceiptStore

    private lateinit var pairedReaderStore: PairedReaderStore

    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var hebcalClient: HebcalClient
    private lateinit var isOnline: StateFlow<Boolean>

    /** Время последнего фетча настроек (мс); 0 до первого фетча. */
    private var lastSettingsFetchMs by mutableStateOf(0L)

    /** Выданы ли пермишены, нужные ридеру. */
    var readerPermissionsGranted by mutableStateOf(false)

    /** Флаг "сейчас показываем настройки из кэша". */
    private var settingsRestoredFromCache by mutableStateOf(false)

    // ── Form state ──
    var licenseKey by mutableStateOf("")
    /**
     * Whole cents, so 1800 means 18.00.
     */
    var amountCents by mutableStateOf(0)
    var cadence by mutableStateOf(Cadence.ONE_TIME)
    var email by mutableStateOf("")
    var name by mutableStateOf("")
    var locale by mutableStateOf("en")

    // ── Settings ──
    var settings by mutableStateOf<DonationSettings?>(null)

    /** Shabbat kiosk-lock: true = сейчас действует Shabbat-блокировка. */
    var isShabbatLocked by mutableStateOf(false)
    var shabbatGreeting by mutableStateOf("")

    var lastHebcalFetchMs by mutableStateOf(0L)

    // ── Update state ──
    /** Прогресс скачивания обновления. null = не качаем. */
    var updateDownloadState by mutableStateOf<UpdateDownloadState?>(null)

    /** Последняя ошибка оплаты. */
    var lastPaymentError by mutableStateOf<LastPaymentError?>(null)

    // ── Terminal ──
    private lateinit var terminalState: StateFlow<TerminalState>

    private lateinit var offlineQueue: StateFlow<com.prinonia.kiosk.stripe.OfflineQueue>

    var collectComplete by mutableStateOf(false)

    /** id PaymentIntent текущей оплаты. */
    var paymentIntentId by mutableStateOf<String?>(null)
    /** client_secret текущей оплаты. */
    var paymentClientSecret by mutableStateOf<String?>(null)
    /** Токен серии оплаты — отличает текущую оплату от устаревших вызовов. */
    private var paymentSession: Long = 0L
    /** Guard-флаги pipeline оплаты. */
    private var receiptFinalized: Boolean = false
    private var chargeConfirmed: Boolean = false
    /** Незавершённая оффлайн-оплата. */
    private var pendingOffline: PendingOffline? = null

    /** Ссылка подтверждённой оффлайн-оплаты. */
    private var confirmedOfflineRef: String? = null

    /** Счётчик попыток settings-фетча (бэкофф SETTINGS_RETRY_BACKOFF_MS). */
    private var settingsRetryAttempt = 0
    /**
     * Keeping the Job allows a pending settings retry to be cancelled or checked.
     */
    private var settingsRetryJob: Job? = null

    private lateinit var shabbatStore: ShabbatStore

    /** Кэш Hebcal-дат. */
    private lateinit var shabbatCache: ShabbatCache

    // ── Warmup ──
    private var shabbatPreviewJob: Job? = null
    private var lastWarmupMs: Long = 0

    /** Отдельная метка времени прогрева базы данных. */
    private var lastDatabaseWarmupMs: Long = 0

}
