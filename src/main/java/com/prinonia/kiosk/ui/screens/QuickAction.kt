/*
 * Pairs a PanelIcon and label with a click callback; highlighting defaults off, enabling on.
 */
package com.prinonia.kiosk.ui.screens

internal data class QuickAction(
    val icon: PanelIcon,
    val label: String,
    val highlighted: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
