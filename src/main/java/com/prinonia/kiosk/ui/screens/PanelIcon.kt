/*
 * Fixed set of icon choices, referenced by QuickAction's icon field.
 */
package com.prinonia.kiosk.ui.screens

internal enum class PanelIcon { Refresh, Reader, ForgetReader, ClearCache, Key }
