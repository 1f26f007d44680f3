/*
 * A closed set of states: Idle, Submitting, or Error carrying a message.
 */
package com.prinonia.kiosk.ui.screens

internal sealed interface ActivationStatus {
    data object Idle : ActivationStatus
    data object Submitting : ActivationStatus
    data class Error(val message: String) : ActivationStatus
}
