package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to attach a receipt to a PaymentIntent.
 *
 * The PaymentIntent id goes on the wire as `payment_intent_id`; `email` and
 * `name` are optional and omitted when null.
 */
@Serializable
data class AttachReceiptRequest(
    @SerialName("payment_intent_id") val paymentIntentId: String,
    val email: String? = null,
    val name: String? = null,
)
