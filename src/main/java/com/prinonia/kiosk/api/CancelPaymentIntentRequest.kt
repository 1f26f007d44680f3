/*
 * Serializable request carrying a single payment intent id under key payment_intent_id.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelPaymentIntentRequest(
    @SerialName("payment_intent_id")
    val paymentIntentId: String,
)
