package com.prinonia.kiosk.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which payment surface the kiosk routes through.
 */
@Serializable
enum class PaymentMethod {
    /**
     * Encoded values use these names, so renaming them breaks decoding stored data.
     */
    @SerialName("bluetooth_reader")
    BLUETOOTH_READER,

    @SerialName("tap_to_pay")
    TAP_TO_PAY,
}
