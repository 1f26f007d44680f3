/*
 * Suspending step that fetches a PaymentIntent through TerminalManager, using the client secret it
 * was given.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.models.PaymentIntent

internal class CollectAndConfirmRetrieve(private val clientSecret: String) {
    suspend operator fun invoke(): PaymentIntent = TerminalManager.retrievePaymentIntent(clientSecret)
}
