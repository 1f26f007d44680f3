/*
 * Turns the Tap to Pay connect callback into a coroutine result: success resumes with the
 * connected reader, and failure resumes with the TerminalException. Nothing happens if the
 * continuation is already finished.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class TapToPayConnectCallback(private val cont: CancellableContinuation<Reader>) : ReaderCallback {
    override fun onSuccess(reader: Reader) { if (cont.isActive) cont.resume(reader) }
    override fun onFailure(e: TerminalException) { if (cont.isActive) cont.resumeWithException(e) }
}
