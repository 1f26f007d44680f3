package com.prinonia.kiosk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response to an attach-receipt request. */
@Serializable
data class AttachReceiptResponse(
    val ok: Boolean = true,
    /** Whether a receipt was sent. */
    @SerialName("receipt_sent") val receiptSent: Boolean = false,
    /** Whether a receipt had already been attached. */
    val already: Boolean = false,
)
