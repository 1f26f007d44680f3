package com.prinonia.kiosk.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/**
 * Adding a constant breaks every exhaustive when expression over this enum.
 */
enum class ShabbatGreeting {
    SHABBAT,
    YOM_TOV,
}

/**
 * Decide which greeting applies right now.
 *
 * With an active window: a window flagged as Yom Tov is a Yom Tov; everything
 * else is a Shabbat.
 *
 * Without an active window: fall back to the calendar in the system time zone.
 * Friday/Saturday map to SHABBAT; any other day defaults to YOM_TOV.
 */
fun greetingForWindow(window: ShabbatWindow?, nowEpochMs: Long): ShabbatGreeting =
    when {
        window != null -> if (window.isYomTov) ShabbatGreeting.YOM_TOV else ShabbatGreeting.SHABBAT
        else -> when (Instant.ofEpochMilli(nowEpochMs).atZone(ZoneId.systemDefault()).dayOfWeek) {
            DayOfWeek.FRIDAY, DayOfWeek.SATURDAY -> ShabbatGreeting.SHABBAT
            else -> ShabbatGreeting.YOM_TOV
        }
    }

/**
 * Merge a freshly-fetched set of windows with the previously-cached set.
 *
 * Never drop the currently-active window mid-Shabbat: if the previous set has a
 * window covering now and the fresh set has none, the active one is carried
 * forward and the result is sorted by start time. Otherwise the fresh set is
 * returned as is.
 */
fun mergeShabbatWindows(
    previous: List<ShabbatWindow>,
    fresh: List<ShabbatWindow>,
    nowEpochMs: Long,
): List<ShabbatWindow> {
    // The range is half-open, so a window whose end equals now is no longer active. Only the first
    // covering window is carried forward.
    val active = previous.firstOrNull { nowEpochMs in (it.startEpochMs until it.endEpochMs) }
    val freshCoversNow = fresh.any { nowEpochMs in (it.startEpochMs until it.endEpochMs) }
    val base =
        if (active != null && !freshCoversNow) fresh + active
        else return fresh
    // Only the merged list is re-sorted. When fresh is returned directly it keeps its own order.
    return base.sortedBy { it.startEpochMs }
}
