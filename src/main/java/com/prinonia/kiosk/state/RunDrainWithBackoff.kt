/*
 * Calls drainWithBackoff; the Unit argument is ignored.
 */
package com.prinonia.kiosk.state

/**
 * Run [KioskViewModel.drainWithBackoff].
 */
private suspend fun KioskViewModel.runDrainWithBackoff(@Suppress("UNUSED_PARAMETER") ok: Unit) {
    drainWithBackoff()
}
