/*
 * Maps a reader TerminalState to a status string and battery value, then stores both on api.
 */
package com.prinonia.kiosk.state

import com.prinonia.kiosk.stripe.TerminalState

/**
 * Normalise the [TerminalState] into a status string and send it along with
 * the battery percent.
 */
internal fun KioskViewModel.updateReaderStatus(state: TerminalState) {
    // Processing counts as connected, so a payment in progress still reports "connected".
    val connected = state is TerminalState.Connected || state is TerminalState.Processing
    val status = when {
        connected -> "connected"
        state is TerminalState.Searching -> "searching"
        state is TerminalState.Connecting -> "connecting"
        state is TerminalState.NoReader -> "no_reader"
        state is TerminalState.Idle -> "idle"
        else -> "error"
    }
    // Only Connected supplies a battery percent; Processing and every other state store null.
    val battery = when (state) {
        is TerminalState.Connected -> state.batteryPercent
        else -> null
    }
    api.readerStatus = status
    api.readerBattery = battery
}
