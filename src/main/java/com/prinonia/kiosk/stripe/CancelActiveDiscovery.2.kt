package com.prinonia.kiosk.stripe

/**
 * Cancellation handler that stops any active discovery, whatever the cause, including null.
 */
internal object CancelActiveDiscovery : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        TerminalManager.activeDiscovery?.cancel(IgnoreCancelCallback())
    }
}
