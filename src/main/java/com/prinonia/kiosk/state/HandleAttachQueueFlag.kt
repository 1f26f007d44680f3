package com.prinonia.kiosk.state

import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator

/**
 * If [attach] is set:
 *   - Drain the attach queue.
 *   - Refresh shared offline-payment state.
 *   - Refresh the Shabbat schedule when [KioskViewModel.shouldRefreshHebcal] says so.
 */
internal suspend fun KioskViewModel.handleAttachQueueFlag(attach: Boolean) {
    // Does nothing unless the flag is set.
    if (!attach) return
    drainAttachQueue()
    OfflinePaymentCoordinator.refresh()
    // The schedule refetch is gated, so a set flag does not always refresh it.
    if (shouldRefreshHebcal()) refreshShabbatSchedule()
}
