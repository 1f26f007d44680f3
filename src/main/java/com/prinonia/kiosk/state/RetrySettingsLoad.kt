package com.prinonia.kiosk.state

import kotlinx.coroutines.delay

/**
 * Wait for [idx]'s backoff delay, then retry [loadSettings] if a license key is set.
 */
private suspend fun KioskViewModel.retrySettingsLoad(idx: Int) {
    // idx must be a valid index into SETTINGS_RETRY_BACKOFF_MS.
    delay(KioskViewModel.SETTINGS_RETRY_BACKOFF_MS[idx])
    // Checked after the delay, so a key cleared meanwhile skips the reload.
    if (!licenseKey.isNullOrBlank()) loadSettings()
}
