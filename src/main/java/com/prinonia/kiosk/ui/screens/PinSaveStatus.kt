/*
 * Closed set of PIN save states; only Error carries a message.
 */
package com.prinonia.kiosk.ui.screens

internal sealed interface PinSaveStatus {
    data object Idle : PinSaveStatus
    data object Saving : PinSaveStatus
    data object Saved : PinSaveStatus
    data class Error(val message: String) : PinSaveStatus
}
