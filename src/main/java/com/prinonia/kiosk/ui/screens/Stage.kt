package com.prinonia.kiosk.ui.screens

/**
 * Top-level and private, so these values are visible only within this file.
 */
private enum class Stage { PinEntry, ForcePinChange, Settings }
