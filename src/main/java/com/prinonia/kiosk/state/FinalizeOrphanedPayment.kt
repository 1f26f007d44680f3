package com.prinonia.kiosk.state

/**
 * Fire a finalize for an orphaned payment ID.
 */
internal suspend fun KioskViewModel.finalizeOrphanedPayment(opId: String) {
    // Only the ID is passed; both remaining arguments are always null.
    fireFinalize(opId, null, null)
}
