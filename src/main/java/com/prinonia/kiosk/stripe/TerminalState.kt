/*
 * A closed set of terminal states, so an exhaustive when must handle each case.
 */
package com.prinonia.kiosk.stripe

sealed interface TerminalState {
    data object Idle : TerminalState
    data object Searching : TerminalState
    data class Connecting(val readerSerial: String) : TerminalState
    /**
     * batteryPercent stays null when no level is supplied.
     */
    data class Connected(val readerSerial: String, val batteryPercent: Int? = null) : TerminalState
    data object Processing : TerminalState
    data object NoReader : TerminalState
    data class Error(val message: String) : TerminalState
}
