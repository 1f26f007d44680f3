package com.stripe.hardware.status

/** Stand-in for the payment SDK's reader audio alerts. */
enum class AudioAlertType {
    SUCCESS,
    ALERT,
}
