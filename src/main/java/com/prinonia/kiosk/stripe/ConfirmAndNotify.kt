/*
 * Confirms a collected intent, reports it to the optional callback, then marks the terminal
 * connected.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.models.PaymentIntent

internal suspend fun confirmAndNotify(
    collected: PaymentIntent,
    onConfirmed: ((PaymentIntent) -> Unit)?
): PaymentIntent {
    val confirmed = TerminalManager.confirmPaymentIntent(collected)
    onConfirmed?.invoke(confirmed)
    // This step is skipped if confirmation or the callback throws.
    TerminalManager.transitionToConnected()
    return confirmed
}
