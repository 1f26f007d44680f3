/*
 * Resumes a waiting coroutine with a reader it already holds when the operation it is passed to
 * finishes. Success and failure both resume with that same reader, so an error from the operation
 * never reaches the caller.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class TapToPayDiscoveredCallback(
    private val cont: CancellableContinuation<Reader>,
    private val first: Reader
) : Callback {
    override fun onSuccess() { if (cont.isActive) cont.resume(first) }
    override fun onFailure(e: TerminalException) {
        // Resume with the discovered reader even on failure
        if (cont.isActive) cont.resume(first)
    }
}
