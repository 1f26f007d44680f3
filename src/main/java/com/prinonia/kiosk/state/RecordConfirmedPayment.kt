package com.prinonia.kiosk.state

/**
 * Record a confirmed offline payment for the given session.
 */
private suspend fun KioskViewModel.recordConfirmedPayment(pending: KioskViewModel.PendingOffline, session: Long) {
    // Passes the pending record and session through unchanged, with no checks here.
    recordConfirmedOffline(pending, session)
}
