/*
 * Counts failed PIN attempts in process memory and, once five failures are reached, sets a lock
 * deadline that callers check through lockRemainingMs; reset clears the count and the deadline,
 * and nothing survives a restart.
 */
package com.prinonia.kiosk.ui.screens

/**
 * In-memory exponential backoff for failed PIN attempts.
 */
internal object PinThrottle {
    private const val FREE_ATTEMPTS = 5 // failures allowed before any lock
    private const val BASE_LOCK_MS = 30_000L
    private const val MAX_LOCK_MS = 5 * 60_000L

    private var failures = 0
    private var lockedUntilMs = 0L

    fun lockRemainingMs(): Long =
        (lockedUntilMs - System.currentTimeMillis()).coerceAtLeast(0L)

    fun recordFailure() {
        failures++
        if (failures >= FREE_ATTEMPTS) {
            val doubling = (failures - FREE_ATTEMPTS).coerceAtMost(4)
            // Failure 5 locks 30,000 ms and failure 6 locks 60,000; from failure 9 on the shift
            // stays 4, giving 480,000, which the cap cuts to 300,000.
            val lockMs = (BASE_LOCK_MS shl doubling).coerceAtMost(MAX_LOCK_MS)
            lockedUntilMs = System.currentTimeMillis() + lockMs
        }
    }

    fun reset() {
        failures = 0
        lockedUntilMs = 0L
    }
}
