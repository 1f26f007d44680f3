package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.models.Reader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Listens for discovered readers during Tap to Pay discovery.
 * The first reader reported is picked, and the active discovery is cancelled.
 */
class TapToPayDiscoveryListener(
    private val picked: Ref.BooleanRef,
    private val cont: CancellableContinuation<Reader>
) : DiscoveryListener {
    /**
     * Updates arriving after the first pick, or with no readers, are ignored, so only one reader
     * is ever chosen.
     */
    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
        if (picked.element || readers.isEmpty()) return
        picked.element = true

        val reader = readers.first()
        // The chosen reader and the continuation go to the cancel callback.
        TerminalManager.activeDiscovery?.cancel(
            TapToPayDiscoveredCallback(cont, reader)
        )
    }
}
