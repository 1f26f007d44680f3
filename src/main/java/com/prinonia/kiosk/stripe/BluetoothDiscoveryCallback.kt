/*
 * Resumes a waiting reader lookup when Bluetooth discovery finishes. On success it gives the first
 * reader in seenReaders, or throws NoReadersFoundException when that list is empty. On failure it
 * passes the TerminalException through. If picked is already set, success does nothing.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class BluetoothDiscoveryCallback(
    private val picked: Ref.BooleanRef,
    private val seenReaders: List<Reader>,
    private val cont: CancellableContinuation<Reader>
) : Callback {
    override fun onSuccess() {
        if (picked.element) return
        val first = seenReaders.firstOrNull()
        if (first != null && cont.isActive) {
            // Set before resuming so any other code sharing this flag skips choosing again.
            picked.element = true
            cont.resume(first)
        } else if (cont.isActive) {
            cont.resumeWithException(TerminalManager.NoReadersFoundException())
        }
    }
    override fun onFailure(e: TerminalException) {
        if (cont.isActive) cont.resumeWithException(e)
    }
}
