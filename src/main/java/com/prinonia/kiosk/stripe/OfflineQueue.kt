package com.prinonia.kiosk.stripe

/**
 * Snapshot of the offline-payments queue as reported by the Stripe Terminal SDK.
 */
data class OfflineQueue(
    val storedPayments: Int = 0,
    val storedCents: Long = 0L,
    val sdkNetworkStatus: String = "unknown",
    val lastError: String? = null,
)
