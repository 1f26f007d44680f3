/*
 * Stand-in for the payment terminal SDK (see Terminal): the callback and listener interfaces that the app
 * implements, with the members it calls or overrides.
 */
package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TerminalException

interface Callback {
    fun onSuccess()
    fun onFailure(e: TerminalException)
}

/** A running operation (discovery, collect) that can be stopped; [callback] tells whether it was. */
interface Cancelable {
    fun cancel(callback: Callback)
}

interface ReaderCallback {
    fun onSuccess(reader: Reader)
    fun onFailure(e: TerminalException)
}

interface PaymentIntentCallback {
    fun onSuccess(paymentIntent: PaymentIntent)
    fun onFailure(e: TerminalException)
}

interface DiscoveryListener {
    fun onUpdateDiscoveredReaders(readers: List<Reader>)
}

interface MobileReaderListener {
    fun onDisconnect(reason: DisconnectReason)
}

interface TapToPayReaderListener {
    fun onDisconnect(reason: DisconnectReason)
}

interface TerminalListener {
    fun onConnectionStatusChange(status: ConnectionStatus)
    fun onPaymentStatusChange(status: PaymentStatus)
}

interface OfflineListener {
    fun onOfflineStatusChange(offlineStatus: OfflineStatus)
    fun onPaymentIntentForwarded(paymentIntent: PaymentIntent, e: TerminalException?)
    fun onForwardingFailure(e: TerminalException)
    fun onSetupIntentForwarded(intent: SetupIntent?, e: TerminalException?) {}
}

/** The app's source of connection tokens (its backend); asked each time a reader connects. */
interface ConnectionTokenProvider {
    fun fetchConnectionToken(callback: ConnectionTokenCallback)
}

interface ConnectionTokenCallback {
    fun onSuccess(token: String)
    fun onFailure(e: ConnectionTokenException)
}
