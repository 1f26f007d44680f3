/*
 * Serializable payload carrying one required enabled flag, with no default value.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.Serializable

@Serializable
data class ShabbatToggleRequest(val enabled: Boolean)
