/*
 * Holds the JSON body for creating a payment intent, serialized with kotlinx.serialization.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentIntentRequest(
    @SerialName("amount_cents") val amountCents: Int,
    val cadence: Cadence,
    val email: String? = null,
    val name: String? = null,
)
