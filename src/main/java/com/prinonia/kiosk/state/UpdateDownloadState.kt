package com.prinonia.kiosk.state

/**
 * Download state for an app update. Sealed so a `when` over it stays exhaustive.
 */
sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState
    /**
     * Equal progress values compare equal, so a StateFlow skips repeated updates.
     */
    data class Downloading(val progress: Float) : UpdateDownloadState
    data class Failed(val message: String) : UpdateDownloadState
}
