package com.prinonia.kiosk.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.AttachReceiptRequest
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class KioskViewModel(application: Application) : AndroidViewModel(application) {

    private val api: ApiClient = ApiClient.shared

    // Offline-retry queue for attach-receipt calls, the offline contact store
    // and the connectivity flag.
    private val attachQueue: ReceiptAttachQueue
    private val offlineReceiptStore: OfflineReceiptStore
    private val isOnline: StateFlow<Boolean>

    // When an offline-authorized payment is confirmed there is no Stripe
    // PaymentIntent yet. The donor's email/name are persisted against the
    // offline ref in OfflineReceiptStore until the payment has been forwarded.
    // `confirmedOfflineRef` holds the current ref (null when PI-backed).
    private var confirmedOfflineRef: String? = null

    // Set once a receipt finalize path has run for the current payment.
    private var receiptFinalized: Boolean = false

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
    private suspend fun fireFinalize(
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
    private suspend fun drainWithBackoff() {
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

    private companion object {
        private val FORWARD_DRAIN_BACKOFF_MS: LongArray
    }
}
