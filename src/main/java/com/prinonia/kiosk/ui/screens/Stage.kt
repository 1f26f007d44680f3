package com.prinonia.kiosk.ui.screens

/**
 * The service panel's steps: the PIN, a forced change of the default PIN, then the settings.
 */
internal enum class Stage { PinEntry, ForcePinChange, Settings }
