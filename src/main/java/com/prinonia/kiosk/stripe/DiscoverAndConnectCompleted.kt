/*
 * Suspending step that connects using the chosen payment method: TAP_TO_PAY calls connectTapToPay,
 * and BLUETOOTH_READER calls connectBluetoothReader with the paired reader store.
 */
package com.prinonia.kiosk.stripe

import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.PaymentMethod

internal class DiscoverAndConnectCompleted(
    private val method: PaymentMethod,
    private val pairedReaderStore: PairedReaderStore
) {
    suspend operator fun invoke() {
        when (method) {
            PaymentMethod.TAP_TO_PAY -> TerminalManager.connectTapToPay()
            PaymentMethod.BLUETOOTH_READER -> TerminalManager.connectBluetoothReader(pairedReaderStore)
        }
    }
}
