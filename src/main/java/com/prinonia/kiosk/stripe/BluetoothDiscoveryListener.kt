/*
 * Picks a reader from each discovery update, ignoring updates once picked is set. The saved list
 * is replaced with the newest update. Then the reader whose serial equals preferSerial is chosen,
 * or, with no preference, the first reader. With a preference that matches nothing it keeps
 * waiting: wanting X, an update of [A, B] picks nothing, and a later [A, X] picks X.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.models.Reader

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class BluetoothDiscoveryListener(
    private val picked: Ref.BooleanRef,
    private val seenReaders: MutableList<Reader>,
    private val preferSerial: String?,
    private val cont: CancellableContinuation<Reader>
) : DiscoveryListener {
    override fun onUpdateDiscoveredReaders(readers: List<Reader>) {
        if (picked.element) return
        seenReaders.clear(); seenReaders.addAll(readers)
        val preferred = preferSerial?.let { wanted -> readers.firstOrNull { it.serialNumber == wanted } }
        if (preferred != null) {
            TerminalManager.discoverBluetoothReaderFinishWith(picked, cont, preferred)
            return
        }
        if (preferSerial == null && readers.isNotEmpty()) {
            TerminalManager.discoverBluetoothReaderFinishWith(picked, cont, readers.first())
        }
    }
}
