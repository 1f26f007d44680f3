/*
 * Serializable response holding a single secret string under key secret.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionTokenResponse(val secret: String)
