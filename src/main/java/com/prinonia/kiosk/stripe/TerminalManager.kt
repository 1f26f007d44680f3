package com.prinonia.kiosk.stripe

import android.util.Log
import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.PaymentMethod
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.AllowRedisplay
import com.stripe.stripeterminal.external.models.CaptureMethod
import com.stripe.stripeterminal.external.models.CollectConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.OfflineBehavior
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the Stripe Terminal reader connection and exposes it as a [TerminalState] flow;
 * card-present payments run through collectAndConfirm.
 */
object TerminalManager {
    private const val DISCOVER_AND_CONNECT_TIMEOUT_MS = 45_000L

    private const val TAG = "TerminalManager"

    private val _state = MutableStateFlow<TerminalState>(TerminalState.Idle)
    val state: StateFlow<TerminalState> = _state.asStateFlow()

    // Reader from the last successful connect; cleared on disconnect.
    private var connectedReader: Reader? = null

    // The discovery currently running, cancelled once a Bluetooth reader has been picked.
    internal var activeDiscovery: Cancelable? = null

    // Location id from the last discoverAndConnect call; used by the connection configurations.
    private var currentLocationId: String = ""

    // Serializes discoverAndConnect calls.
    private val connectMutex = Mutex()

    /**
     * Searches for and connects a reader of the given [method], unless one is already connected.
     * Gives up with an error state after [DISCOVER_AND_CONNECT_TIMEOUT_MS].
     */
    suspend fun discoverAndConnect(
        method: PaymentMethod,
        locationId: String,
        pairedReaderStore: PairedReaderStore,
    ) {
        // Concurrent calls queue here. A second caller usually finds the reader connected and
        // returns at once.
        connectMutex.withLock {
            // Without a location no connection configuration can be built, so this check comes
            // before any search starts.
            if (locationId.isBlank()) {
                _state.value = TerminalState.Error(
                    "Stripe Terminal Location is not set for this org. An admin must add a location id under /super \u2192 org \u2192 Stripe credentials."
                )
                return
            }
            // Stored before connecting because both connection configurations read
            // currentLocationId.
            currentLocationId = locationId
            val reader = connectedReader
            // The held reader and the SDK status must both agree. The requested method is not
            // checked, so an already connected reader of either kind is kept.
            if (reader != null && Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED) return
            _state.value = TerminalState.Searching
            // withTimeoutOrNull returns null only on timeout. Both connect functions return Unit
            // and set their own Error state, so a non-null result does not mean a reader was
            // connected.
            val completed = withTimeoutOrNull(DISCOVER_AND_CONNECT_TIMEOUT_MS) {
                if (method == PaymentMethod.TAP_TO_PAY) {
                    connectTapToPay()
                } else {
                    connectBluetoothReader(pairedReaderStore)
                }
            }
            // Only the timeout case is handled here. Discovery and connect failures have already
            // set a more specific state.
            if (completed == null) {
                _state.value = TerminalState.Error("Reader search timed out. Try Reconnect reader again.")
            }
        }
    }

    /** Fetches the PaymentIntent for [clientSecret], then collects and confirms it on the reader. */
    suspend fun collectAndConfirm(
        clientSecret: String,
        onCollected: (() -> Unit)? = null,
        onConfirmed: ((PaymentIntent) -> Unit)? = null,
    ): Result<PaymentIntent> {
        // A reader is held only after a successful connect, and the SDK status catches a drop that
        // has not yet been reported.
        if (!readerReady()) return Result.failure(IllegalStateException("Reader is not connected"))
        return runPaymentPipeline(
            source = { retrievePaymentIntent(clientSecret) },
            onCollected = onCollected,
            onConfirmed = onConfirmed,
        )
    }

    /** Collects and confirms a PaymentIntent the caller already holds. */
    suspend fun collectAndConfirm(
        intent: PaymentIntent,
        onCollected: (() -> Unit)? = null,
        onConfirmed: ((PaymentIntent) -> Unit)? = null,
    ): Result<PaymentIntent> {
        if (!readerReady()) return Result.failure(IllegalStateException("Reader is not connected"))
        return runPaymentPipeline(
            source = { intent },
            onCollected = onCollected,
            onConfirmed = onConfirmed,
        )
    }

    /**
     * Creates a PaymentIntent locally with forced offline behavior.
     * It still has to go through collect and confirm afterwards.
     */
    suspend fun createOfflinePaymentIntent(
        amountCents: Int,
        currency: String,
        metadata: Map<String, String>,
    ): Result<PaymentIntent> {
        if (!readerReady()) return Result.failure(IllegalStateException("Reader is not connected"))
        return try {
            // amountCents is in the smallest currency unit. For example, 1250 with "usd" is 12.50.
            val params = PaymentIntentParameters.Builder()
                .setAmount(amountCents.toLong())
                .setCurrency(currency)
                .setCaptureMethod(CaptureMethod.Automatic)
                .setMetadata(metadata)
                .build()
            // FORCE_OFFLINE creates the intent without reaching Stripe's servers. The result still
            // needs collectAndConfirm(intent).
            Result.success(createPaymentIntentLocally(params, CreateConfiguration(OfflineBehavior.FORCE_OFFLINE)))
        } catch (e: TerminalException) {
            Log.w(TAG, "offline createPaymentIntent failed. errorCode=${e.errorCode} errorMessage=${e.errorMessage}", e)
            Result.failure(e)
        } catch (t: Throwable) {
            Log.w(TAG, "offline createPaymentIntent failed: ${t.message}", t)
            Result.failure(t)
        }
    }

    /** True when a reader is held and the SDK reports it as connected. */
    private fun readerReady(): Boolean {
        val reader = connectedReader
        return reader != null && Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED
    }

    /**
     * Shared pipeline: obtain the [PaymentIntent], collect (card-present), then confirm.
     * The confirm step runs in [NonCancellable].
     */
    private suspend fun runPaymentPipeline(
        source: suspend () -> PaymentIntent,
        onCollected: (() -> Unit)? = null,
        onConfirmed: ((PaymentIntent) -> Unit)? = null,
    ): Result<PaymentIntent> {
        // Processing is always left through success, or through transitionToConnected on any
        // failure or cancellation.
        _state.value = TerminalState.Processing
        return try {
            val intent = source()
            val collected = collectPaymentMethod(intent)
            onCollected?.invoke()
            // Once a card has been collected, confirm and onConfirmed run to completion even if
            // the caller is cancelled, so a collected payment is always confirmed and reported to
            // the callback.
            // confirmAndNotify then returns the state to Connected.
            val confirmed = withContext(NonCancellable) { confirmAndNotify(collected, onConfirmed) }
            Result.success(confirmed)
        } catch (e: CancellationException) {
            transitionToConnected()
            throw e
        } catch (e: TerminalException) {
            Log.w(TAG, "collectAndConfirm failed (TerminalException). errorCode=${e.errorCode} errorMessage=${e.errorMessage} apiError=${e.apiError?.message}", e)
            transitionToConnected()
            Result.failure(e)
        } catch (t: Throwable) {
            Log.w(TAG, "collectAndConfirm failed (Throwable): ${t.message}", t)
            transitionToConnected()
            Result.failure(t)
        }
    }

    /**
     * Drops the held reader and, if the SDK reports a connection, disconnects it.
     * Safe to call from any state.
     */
    suspend fun forceDisconnect() {
        // Cleared first so readerReady is false immediately, even while the SDK disconnect is
        // still pending.
        connectedReader = null
        _state.value = TerminalState.Idle
        if (Terminal.getInstance().connectionStatus == ConnectionStatus.CONNECTED) {
            // Both outcomes resume, so forceDisconnect never throws because of a failed
            // disconnect.
            suspendCancellableCoroutine<Unit> { cont -> Terminal.getInstance().disconnectReader(ForceDisconnectCallback(cont)) }
        }
    }

    /**
     * Discover and connect to the on-device Tap-to-Pay reader (the tablet's own NFC chip).
     * Same lifecycle as [connectBluetoothReader] but a different discovery config + connection config.
     */
    internal suspend fun connectTapToPay() {
        val tapReader: Reader = try {
            discoverTapToPay()
        } catch (_: NoReadersFoundException) {
            _state.value = TerminalState.Error(
                "This tablet doesn't support Tap-to-Pay. Switch to the Bluetooth Reader mode in admin settings."
            )
            return
        } catch (t: Throwable) {
            _state.value = TerminalState.Error("Couldn't initialize Tap-to-Pay: ${t.message ?: "unknown error"}")
            return
        }
        // Connecting is shown only after discovery has produced a reader.
        _state.value = TerminalState.Connecting(tapReader.serialNumber ?: "(tap-to-pay)")
        try {
            // TapToPayListener.onDisconnect -> handleDisconnect; connectedReader + state clear automatically.
            val connected = connectToTapToPay(tapReader)
            connectedReader = connected
            _state.value = TerminalState.Connected(
                readerSerial = connected.serialNumber ?: "(tap-to-pay)",
                batteryPercent = null, // Tap-to-Pay is the device NFC chip; no separate battery to report
            )
        } catch (t: Throwable) {
            _state.value = TerminalState.Error("Couldn't activate Tap-to-Pay: ${t.message ?: "unknown error"}")
        }
    }

    /**
     * Discover and connect to a Bluetooth reader, preferring the serial saved in [pairedReaderStore].
     * A newly connected serial is saved back to the store.
     */
    internal suspend fun connectBluetoothReader(pairedReaderStore: PairedReaderStore) {
        val preferSerial = pairedReaderStore.get()
        val discovered: Reader = try {
            discoverBluetoothReader(preferSerial)
        } catch (_: NoReadersFoundException) {
            _state.value = TerminalState.NoReader
            return
        } catch (t: Throwable) {
            _state.value = TerminalState.Error("Couldn't search for readers: ${t.message ?: "unknown error"}")
            return
        }
        _state.value = TerminalState.Connecting(discovered.serialNumber ?: "(unknown)")
        try {
            // BluetoothListener.onDisconnect -> handleDisconnect; connectedReader + state clear automatically.
            val connected = connectToBluetoothReader(discovered)
            connectedReader = connected
            val serial = connected.serialNumber
            // Writes only when the serial changed. A null serial is never stored, so the saved
            // preference is kept.
            if (serial != null && serial != preferSerial) pairedReaderStore.set(serial)
            // batteryLevel is a fraction. For example, 0.87 becomes 87, and an unknown level stays
            // null.
            _state.value = TerminalState.Connected(
                readerSerial = serial ?: "(unknown)",
                batteryPercent = connected.batteryLevel?.let { (it * 100f).toInt() },
            )
        } catch (t: Throwable) {
            _state.value = TerminalState.Error("Couldn't pair with reader: ${t.message ?: "unknown error"}")
        }
    }

    /**
     * Returns the state to Connected for the held reader.
     * If [connectedReader] is null, represent as NoReader.
     */
    internal fun transitionToConnected() {
        val reader = connectedReader
        _state.value = if (reader != null) {
            // Reuses the reader captured at connect time, so the battery figure is from that
            // moment.
            TerminalState.Connected(
                readerSerial = reader.serialNumber ?: "(unknown)",
                batteryPercent = reader.batteryLevel?.let { (it * 100f).toInt() },
            )
        } else {
            // With no held reader, for example after handleDisconnect, there is nothing to return
            // to, so the kiosk shows NoReader.
            TerminalState.NoReader
        }
    }

    // -- SDK plumbing -----------------------------------------------------------------------------

    private suspend fun discoverBluetoothReader(preferSerial: String?): Reader =
        suspendCancellableCoroutine { cont ->
            var finished = false
            val results = mutableListOf<Reader>()

            // Stops the running discovery and hands [reader] back once the SDK answers the cancel.
            fun finishWith(reader: Reader) {
                // Both the match in onUpdateDiscoveredReaders and the discovery's own onSuccess
                // can arrive, so the first one to set finished wins and later calls are ignored.
                if (finished) return
                finished = true
                // The continuation is only resumed after the SDK answers the cancel. A failed
                // cancel still hands back the same reader, so a matched reader is never lost.
                activeDiscovery?.cancel(object : Callback {
                    override fun onSuccess() {
                        if (cont.isActive) cont.resume(reader)
                    }

                    override fun onFailure(e: TerminalException) {
                        if (cont.isActive) cont.resume(reader)
                    }
                })
            }

            // Discovery ends by itself after 30 s. That falls inside the 45 s budget of
            // discoverAndConnect and leaves time for the connect step.
            val config = DiscoveryConfiguration.BluetoothDiscoveryConfiguration(
                timeout = 30,
                isSimulated = false,
            )

            activeDiscovery = Terminal.getInstance().discoverReaders(
                config,
                object : DiscoveryListener {
                    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                        if (finished) return
                        // Track all discovered readers so onSuccess (discovery self-completed) can
                        // fall back to the first result when no exact serial match arrives.
                        results.clear()
                        results.addAll(readers)
                        // When preferSerial is null, only a reader with a null serial matches
                        // here. Otherwise the first reader is taken once discovery ends.
                        val match = readers.firstOrNull { it.serialNumber == preferSerial }
                        if (match != null) finishWith(match)
                    }
                },
                object : Callback {
                    // Discovery reaching its own timeout lands here. Any reader seen is better
                    // than none, so the first one is used.
                    override fun onSuccess() {
                        if (finished) return
                        finished = true
                        if (results.isNotEmpty()) {
                            // Something was found but the preferred serial wasn't among them;
                            // hand back the first result.
                            if (cont.isActive) cont.resume(results.first())
                        } else {
                            // Nothing discovered at all.
                            if (cont.isActive) cont.resumeWithException(NoReadersFoundException())
                        }
                    }

                    override fun onFailure(e: TerminalException) {
                        if (finished) return
                        finished = true
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                },
            )

            // Fires when withTimeoutOrNull or the caller cancels. The SDK discovery is stopped
            // too, and the result of that cancel is ignored.
            cont.invokeOnCancellation {
                activeDiscovery?.cancel(object : Callback {
                    override fun onSuccess() {}
                    override fun onFailure(e: TerminalException) {}
                })
            }
        }

    /** The finishWith step of [discoverBluetoothReader], for [BluetoothDiscoveryListener]: the first pick wins. */
    internal fun discoverBluetoothReaderFinishWith(picked: Ref.BooleanRef, cont: CancellableContinuation<Reader>, reader: Reader) {
        if (picked.element) return
        picked.element = true
        activeDiscovery?.cancel(TapToPayDiscoveredCallback(cont, reader))
    }

    /**
     * Tap-to-Pay discovery: the first reader reported (the tablet itself) is taken.
     * Discovery ending with no reader fails with [NoReadersFoundException].
     */
    private suspend fun discoverTapToPay(): Reader =
        suspendCancellableCoroutine { cont ->
            var finished = false

            val config = DiscoveryConfiguration.TapToPayDiscoveryConfiguration(
                isSimulated = false,
            )

            activeDiscovery = Terminal.getInstance().discoverReaders(
                config,
                object : DiscoveryListener {
                    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
                        if (finished) return
                        // The first report is accepted at once. Unlike Bluetooth discovery, there
                        // is no serial to prefer.
                        val match = readers.firstOrNull()
                        if (match != null) {
                            finished = true
                            if (cont.isActive) cont.resume(match)
                        }
                    }
                },
                object : Callback {
                    override fun onSuccess() {
                        if (finished) return
                        finished = true
                        // Discovery ended without a single reader being reported.
                        if (cont.isActive) cont.resumeWithException(NoReadersFoundException())
                    }
                    override fun onFailure(e: TerminalException) {
                        if (finished) return
                        finished = true
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                },
            )

            // Stops the SDK discovery if the coroutine is cancelled, for example by the 45 s
            // timeout.
            cont.invokeOnCancellation {
                activeDiscovery?.cancel(object : Callback {
                    override fun onSuccess() {}
                    override fun onFailure(e: TerminalException) {}
                })
            }
        }

    private suspend fun connectToBluetoothReader(reader: Reader): Reader =
        suspendCancellableCoroutine { cont ->
            // Auto-reconnect on; disconnects are reported through BluetoothListener.
            val config = ConnectionConfiguration.BluetoothConnectionConfiguration(
                currentLocationId,
                true,
                BluetoothListener,
            )
            Terminal.getInstance().connectReader(reader, config, object : ReaderCallback {
                override fun onSuccess(reader: Reader) {
                    cont.resume(reader) { disconnectLateReader() }
                }

                override fun onFailure(e: TerminalException) {
                    cont.resumeWithException(e)
                }
            })
        }

    private suspend fun connectToTapToPay(reader: Reader): Reader =
        suspendCancellableCoroutine { cont ->
            // Auto-reconnect off; disconnects are reported through TapToPayListener.
            val config = ConnectionConfiguration.TapToPayConnectionConfiguration(
                currentLocationId,
                false,
                TapToPayListener,
            )
            Terminal.getInstance().connectReader(reader, config, object : ReaderCallback {
                override fun onSuccess(reader: Reader) {
                    cont.resume(reader) { disconnectLateReader() }
                }

                override fun onFailure(e: TerminalException) {
                    cont.resumeWithException(e)
                }
            })
        }

    // A connect that ends after the 45 s timeout or the caller has given up is undone, so the SDK
    // holds no reader that connectedReader does not.
    private fun disconnectLateReader() = Terminal.getInstance().disconnectReader(object : Callback {
        override fun onSuccess() {}
        override fun onFailure(e: TerminalException) {}
    })

    /** Thrown when discovery finishes with zero readers. */
    internal class NoReadersFoundException : Exception("No readers found")

    private suspend fun createPaymentIntentLocally(
        params: PaymentIntentParameters,
        config: CreateConfiguration,
    ): PaymentIntent = suspendCancellableCoroutine { cont ->
        Terminal.getInstance().createPaymentIntent(params, object : PaymentIntentCallback {
            override fun onSuccess(paymentIntent: PaymentIntent) {
                cont.resume(paymentIntent)
            }

            override fun onFailure(e: TerminalException) {
                cont.resumeWithException(e)
            }
        }, config)
    }

    /** Fetches a PaymentIntent through the Terminal SDK by its client secret. */
    internal suspend fun retrievePaymentIntent(clientSecret: String): PaymentIntent =
        suspendCancellableCoroutine { cont ->
            Terminal.getInstance().retrievePaymentIntent(clientSecret, object : PaymentIntentCallback {
                override fun onSuccess(paymentIntent: PaymentIntent) {
                    cont.resume(paymentIntent)
                }

                override fun onFailure(e: TerminalException) {
                    cont.resumeWithException(e)
                }
            })
        }

    private suspend fun collectPaymentMethod(intent: PaymentIntent): PaymentIntent =
        suspendCancellableCoroutine { cont ->
            val config = CollectConfiguration.Builder()
                .setAllowRedisplay(AllowRedisplay.ALWAYS)
                .build()
            val cancelable = Terminal.getInstance().collectPaymentMethod(
                intent,
                object : PaymentIntentCallback {
                    override fun onSuccess(paymentIntent: PaymentIntent) {
                        cont.resume(paymentIntent)
                    }

                    override fun onFailure(e: TerminalException) {
                        cont.resumeWithException(e)
                    }
                },
                config,
            )
            // Cancelling the coroutine also cancels the card prompt on the reader, and the cancel
            // result is ignored.
            cont.invokeOnCancellation {
                cancelable.cancel(object : Callback {
                    override fun onSuccess() {}
                    override fun onFailure(e: TerminalException) {}
                })
            }
        }

    internal suspend fun confirmPaymentIntent(intent: PaymentIntent): PaymentIntent =
        suspendCancellableCoroutine { cont ->
            Terminal.getInstance().confirmPaymentIntent(intent, object : PaymentIntentCallback {
                override fun onSuccess(paymentIntent: PaymentIntent) {
                    cont.resume(paymentIntent)
                }

                override fun onFailure(e: TerminalException) {
                    cont.resumeWithException(e)
                }
            })
        }

    /**
     * Called by the SDK through either reader listener. The held reader is cleared so readerReady
     * and discoverAndConnect no longer treat it as connected.
     */
    private fun handleDisconnect(reason: DisconnectReason) {
        Log.w(TAG, "Reader disconnected: $reason")
        connectedReader = null
        // Error rather than NoReader, so the kiosk shows that an existing connection was lost.
        _state.value = TerminalState.Error("Reader disconnected \u2014 try again.")
    }

    private object BluetoothListener : MobileReaderListener {
        override fun onDisconnect(reason: DisconnectReason) = handleDisconnect(reason)
    }

    /** [TapToPayReaderListener] - mirrors [BluetoothListener]'s disconnect handling. */
    private object TapToPayListener : TapToPayReaderListener {
        override fun onDisconnect(reason: DisconnectReason) = handleDisconnect(reason)
    }

    // Terminal-wide listener; only logs connection and payment status changes.
    object EventListener : TerminalListener {
        override fun onConnectionStatusChange(status: ConnectionStatus) {
            Log.i(TAG, "Connection status: $status")
        }

        override fun onPaymentStatusChange(status: PaymentStatus) {
            Log.i(TAG, "Payment status: $status")
        }
    }
}
