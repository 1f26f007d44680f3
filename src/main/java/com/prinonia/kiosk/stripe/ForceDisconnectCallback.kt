/*
 * Resumes a suspended disconnect with Unit on both success and failure, so the waiting caller
 * always continues and never receives the error.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class ForceDisconnectCallback(private val cont: CancellableContinuation<Unit>) : Callback {
    override fun onSuccess() {
        if (cont.isActive) cont.resume(Unit)
    }

    /**
     * The exception is dropped here.
     */
    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resume(Unit)
    }
}
