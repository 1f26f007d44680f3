package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Handles the completion callback of Tap to Pay discovery: fails with
 * NoReadersFoundException when discovery ends without a picked reader.
 */
class DiscoveryCallback(
    private val picked: Ref.BooleanRef,
    private val cont: CancellableContinuation<Reader>
) : Callback {
    /**
     * Discovery can finish normally with nothing picked. The flag check keeps this from failing a
     * continuation the listener is already handling.
     */
    override fun onSuccess() {
        if (!picked.element && cont.isActive) {
            cont.resumeWithException(TerminalManager.NoReadersFoundException())
        }
    }

    /**
     * Failures pass through unchanged, unless the continuation was already resumed or cancelled.
     */
    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resumeWithException(e)
    }
}
