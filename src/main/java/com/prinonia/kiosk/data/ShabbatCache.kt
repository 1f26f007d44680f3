/*
 * Serializable snapshot of fetched Shabbat windows with their fetch time, queried for the first
 * window covering an instant, start inclusive, end exclusive.
 */
package com.prinonia.kiosk.data

import kotlinx.serialization.Serializable

@Serializable
data class ShabbatCache(
    val fetchedAtEpochMs: Long,
    val windows: List<ShabbatWindow>,
) {
    fun activeWindow(nowEpochMs: Long): ShabbatWindow? {
        return windows.firstOrNull { nowEpochMs in it.startEpochMs until it.endEpochMs }
    }

    fun isActive(nowEpochMs: Long): Boolean = activeWindow(nowEpochMs) != null
}
