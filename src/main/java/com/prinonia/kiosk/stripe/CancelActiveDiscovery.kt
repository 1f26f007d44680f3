package com.prinonia.kiosk.stripe

/**
 * Cancels whatever discovery TerminalManager holds now; no-op when there is none.
 */
internal object CancelActiveDiscovery : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        TerminalManager.activeDiscovery?.cancel(DiscoveryCancelCallback())
    }
}
