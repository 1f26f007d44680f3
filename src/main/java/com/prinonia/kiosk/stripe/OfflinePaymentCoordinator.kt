package com.prinonia.kiosk.stripe

import android.content.Context
import android.util.Log
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide home for the Stripe Terminal SDK's offline callback.
 *
 * Tracks the SDK's offline-payment status and, when an offline payment has been
 * forwarded to Stripe, looks up the donor contact info stored in [OfflineReceiptStore]
 * under the `offline_ref` metadata tag of the PaymentIntent and queues a receipt.
 */
object OfflinePaymentCoordinator : OfflineListener {

    private const val TAG = "OfflinePayments"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later forwards still
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _queue = MutableStateFlow(OfflineQueue())
    val queue: StateFlow<OfflineQueue> = _queue.asStateFlow()

    /** Replays the latest forward signal to subscribers that start late. */
    private val _forwarded = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 16)
    val forwarded: SharedFlow<Unit> = _forwarded.asSharedFlow()

    private var offlineStore: OfflineReceiptStore? = null
    private var attachQueue: ReceiptAttachQueue? = null

    /**
     * Recent `offlineRef → pi.id` pairs for donations this process already forwarded,
     * retained even after the offline record is taken off disk. Capped, dropping the
     * oldest entries first, so a long-running kiosk doesn't accumulate entries indefinitely.
     */
    private val recentForwards = LinkedHashMap<String, String>()
    /**
     * At 50 entries, remembering a 51st ref evicts the earliest inserted one.
     */
    private const val MAX_REMEMBERED_FORWARDS = 50

    override fun onSetupIntentForwarded(intent: SetupIntent?, e: TerminalException?) {
        super.onSetupIntentForwarded(intent, e)
    }

    /**
     * The Stripe `pi.id` a given offline donation was forwarded under, if this process
     * forwarded it. Null when the forward is still queued offline or hasn't fired yet.
     */
    fun forwardedIdFor(ref: String): String? =
        synchronized(recentForwards) { recentForwards[ref] }

    private fun rememberForward(ref: String, paymentIntentId: String) {
        synchronized(recentForwards) {
            recentForwards[ref] = paymentIntentId
            // LinkedHashMap iterates in insertion order, so the first key is the oldest;
            // re-putting an existing ref does not move it.
            while (recentForwards.size > MAX_REMEMBERED_FORWARDS) {
                // The break ends the loop if nothing can be removed, so it cannot spin.
                recentForwards.keys.firstOrNull()?.let(recentForwards::remove) ?: break
            }
        }
    }

    /**
     * Wires the receipt stores once an application [Context] is available. Safe to call
     * more than once — subsequent calls are no-ops.
     */
    fun attach(context: Context) {
        // Only offlineStore is checked because both stores are assigned together.
        if (offlineStore != null) return
        // The application context keeps the shared stores from holding an Activity.
        val appCtx = context.applicationContext
        offlineStore = OfflineReceiptStore.shared(appCtx)
        attachQueue = ReceiptAttachQueue.shared(appCtx)
    }

    override fun onOfflineStatusChange(offlineStatus: OfflineStatus) = applyStatus(offlineStatus)

    override fun onPaymentIntentForwarded(paymentIntent: PaymentIntent, e: TerminalException?) {
        // Refresh the queue counts on every forward attempt.
        refresh()
        // Returning here skips take(), so the donor's contact stays in the store.
        if (e != null) {
            Log.w(TAG, "forwarding reported an error: ${e.errorCode} ${e.errorMessage}", e)
            _queue.update { it.copy(lastError = e.errorMessage ?: e.message) }
            return
        }
        // Payments with a missing or blank offline_ref have no stored contact, so only the counts
        // refresh applies.
        val ref = paymentIntent.metadata?.get(OFFLINE_REF_KEY)?.takeIf { it.isNotBlank() } ?: return
        // Without a pi.id the receipt has nothing to bind to in Stripe. Keep the local
        // contact around so a later forward can still find it.
        val forwardedPiId = paymentIntent.id?.takeIf { it.isNotBlank() }
        // Recorded before the store checks, so forwardedIdFor answers even if attach was never
        // called.
        if (forwardedPiId != null) rememberForward(ref, forwardedPiId)
        val receiptStore = offlineStore ?: return
        val attachQueueLocal = attachQueue ?: return
        scope.launch {
            val contact = receiptStore.take(ref)
            if (forwardedPiId == null) {
                Log.w(TAG, "forwarded payment $ref has no id; retaining")
                // take() removed the record, so it is put back to keep the contact from being
                // lost.
                contact?.let { receiptStore.put(it) }
                return@launch
            }
            // Enqueued even with no stored contact, passing null email and name.
            attachQueueLocal.enqueue(
                paymentIntentId = forwardedPiId,
                email = contact?.email,
                name = contact?.name,
            )
            Log.i(TAG, "offline donation $ref forwarded as $forwardedPiId; receipt queued (contact known: ${contact?.email != null})")
            _queue.update { it.copy(lastError = null) }
            // Signal listeners that a forward completed.
            _forwarded.tryEmit(Unit)
        }
    }

    override fun onForwardingFailure(e: TerminalException) {
        Log.w(TAG, "forwarding failure: ${e.errorMessage}", e)
        _queue.update { it.copy(lastError = e.errorMessage ?: e.message) }
        refresh()
    }

    /** Re-pull the offline status from the SDK. */
    fun refresh() {
        // Failures, such as reading status before Terminal is initialized, are swallowed and the
        // last snapshot is kept.
        runCatching {
            val status = Terminal.getInstance().offlineStatus
            applyStatus(status)
        }
    }

    private fun applyStatus(status: OfflineStatus) {
        runCatching {
            val sdk = status.sdk
            // Only USD is totalled, in cents, and a missing USD entry counts as 0; two stored $180
            // donations give 36000.
            val cents = sdk.offlinePaymentAmountsByCurrency["usd"] ?: 0L
            _queue.update {
                it.copy(
                    storedPayments = sdk.offlinePaymentsCount,
                    storedCents = cents,
                    sdkNetworkStatus = sdk.networkStatus.toString().lowercase(),
                )
            }
        }
    }
}

/** Maximum amount of a single offline donation, in cents. */
const val OFFLINE_MAX_PER_DONATION_CENTS = 36_000

/** Hard cap on the total stored offline amount, in cents. */
const val OFFLINE_MAX_STORED_CENTS = 360_000

/** Metadata key on the PaymentIntent that ties it back to local receipt contact info. */
const val OFFLINE_REF_KEY = "offline_ref"
