/*
 * Suspending step that returns the PaymentIntent it was given, unchanged, doing no other work.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.models.PaymentIntent

internal class CollectAndConfirmIntent(private val intent: PaymentIntent) {
    suspend operator fun invoke(): PaymentIntent = intent
}
