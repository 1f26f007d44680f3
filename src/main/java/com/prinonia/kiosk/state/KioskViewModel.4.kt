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
import com.prinonia.kiosk.api.CreatePaymentIntentRequest
import com.prinonia.kiosk.data.KioskLocale
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator
import com.prinonia.kiosk.stripe.TerminalManager
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

class KioskViewModel(application: Application) : AndroidViewModel(application) {

    private val api: ApiClient = ApiClient.shared

    /** True once card collection has finished for the current payment. */
    var collectComplete: Boolean by mutableStateOf(false)
        private set
    private var chargeConfirmed = false

    private var receiptFinalized = false

    /** Backend-issued PaymentIntent id; null until [startPayment] succeeds online. */
    var paymentIntentId: String? by mutableStateOf(null)
        private set

    /** Client secret of the backend-issued PaymentIntent; null while none is active. */
    var paymentClientSecret: String? by mutableStateOf(null)
        private set

    private var paymentSession: Long = 0L

    private var pendingOffline: PendingOffline? = null

    private var confirmedOfflineRef: String? = null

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
            donorEmail = emailValue,
            donorName = nameValue,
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
            put("offline_ref", ref)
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
        if (cents > 36000) {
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
        if (baseline + cents > 360000) {
            return "tablet already holds $baseline cents un-forwarded; adding $cents would exceed 360000"
        }
        return null
    }

    private val offlineReceiptStore = OfflineReceiptStore(application)

    val isOnline: StateFlow<Boolean> = com.prinonia.kiosk.network.NetworkChecker.isOnline
}
