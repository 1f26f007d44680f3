package com.prinonia.kiosk.stripe

/**
 * Cancellation handler that stops any active discovery, whatever the cause, including null.
 * Cancels whatever discovery TerminalManager holds now; no-op when there is none.
 */
internal object CancelActiveDiscovery : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        TerminalManager.activeDiscovery?.cancel(DiscoveryCancelCallback())
    }
}
