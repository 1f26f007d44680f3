/*
 * Holds the payment-intent reply, mapping its snake_case JSON keys onto Kotlin properties through
 * kotlinx.serialization.
 */
package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentIntentResponse(
    @SerialName("client_secret") val clientSecret: String,
    @SerialName("payment_intent_id") val paymentIntentId: String,
    @SerialName("donor_id") val donorId: Long? = null,
)
