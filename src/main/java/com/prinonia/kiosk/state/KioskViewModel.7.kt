package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.data.KioskPinStore
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator
import com.prinonia.kiosk.stripe.TerminalManager
import com.stripe.stripeterminal.external.models.PaymentIntent
import kotlinx.coroutines.launch

class KioskViewModel(application: Application) : AndroidViewModel(application) {

    private val api = ApiClient.shared

    private val pinStore = KioskPinStore(application)
    private val attachQueue = ReceiptAttachQueue(application)
    private val offlineReceiptStore = OfflineReceiptStore(application)

    // Set once the reader confirms a charge in the current payment session.
    private var chargeConfirmed: Boolean = false
    // Ref of a confirmed offline charge that has not yet been matched to a forwarded intent.
    private var confirmedOfflineRef: String? = null
    // Identifies the current payment attempt; callbacks from older attempts compare against it.
    private var paymentSession: Long = 0

    // The parked offline charge awaiting collectAndConfirmCurrentPayment. Cleared after use.
    var pendingOffline: PendingOffline? = null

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
                onCollectComplete = { if (session == paymentSession) collectComplete = true },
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
                onCollectComplete = { if (session == paymentSession) collectComplete = true },
                onConfirmed = {
                    confirmed = true
                    if (session == paymentSession) {
                        chargeConfirmed = true
                    } else if (abandonedIntent != null) {
                        // The operator has moved on to a newer session; this intent is no longer the visible one.
                        viewModelScope.launch { releaseAbandonedIntent(abandonedIntent) }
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
}
