/*
 * Bridges the payment-intent callback to a suspended coroutine: success resumes with the intent,
 * and failure throws the TerminalException at the suspension point.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class RetrievePaymentIntentCallback(
    private val cont: CancellableContinuation<PaymentIntent>
) : PaymentIntentCallback {
    override fun onSuccess(paymentIntent: PaymentIntent) {
        // The isActive check skips resuming after cancellation or an earlier resume, since
        // resuming twice would throw.
        if (cont.isActive) cont.resume(paymentIntent)
    }

    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resumeWithException(e)
    }
}
