/*
 * Holds an API error message as a serializable payload.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.Serializable

/**
 * The JSON key is "error", and with no default it is required.
 */
@Serializable
data class ApiError(val error: String)
