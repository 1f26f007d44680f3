/*
 * Turns the collect callback into a coroutine result: the collected PaymentIntent resumes the
 * waiting continuation, and a TerminalException resumes it with that error. Nothing happens once
 * the continuation is no longer active.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class CollectPaymentIntentCallback(private val cont: CancellableContinuation<PaymentIntent>) : PaymentIntentCallback {
    override fun onSuccess(paymentIntent: PaymentIntent) { if (cont.isActive) cont.resume(paymentIntent) }
    override fun onFailure(e: TerminalException) { if (cont.isActive) cont.resumeWithException(e) }
}
