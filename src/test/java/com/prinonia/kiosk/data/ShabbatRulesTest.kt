/*
 * Pins down the pure Shabbat rules: how Hebcal items pair into blocking windows, how freshly
 * fetched windows merge with cached ones around the current time, and which greeting a window or
 * the weekday selects.
 */
package com.prinonia.kiosk.data

import com.prinonia.kiosk.api.HebcalItem
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class ShabbatRulesTest {
    private fun ms(iso: String) = java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli()

    @Test
    fun hebcalItemsPairIntoWindows() {
        val items = listOf(
            HebcalItem(title = "Havdalah", date = "2026-03-07T19:30:00-05:00", category = "havdalah"),
            HebcalItem(title = "Candle lighting", date = "2026-04-01T19:00:00-04:00", category = "candles"),
            HebcalItem(title = "Pesach I", date = "2026-04-02", category = "holiday", yomtov = true),
            HebcalItem(title = "Candle lighting", date = "2026-04-02T20:00:00-04:00", category = "candles"),
            HebcalItem(title = "Havdalah", date = "2026-04-03T20:30:00-04:00", category = "havdalah"),
            HebcalItem(title = "Candle lighting", date = "2026-04-10T19:10:00-04:00", category = "candles"),
        )
        // A havdalah with no candle lighting before it gets a window that opens at the range start
        // with an empty title. A second candle lighting inside an open window does not start a new
        // one. The yom tov holiday between them marks the window yom tov. The last candle
        // lighting, with no havdalah after it, yields no window.
        assertEquals(
            listOf(
                ShabbatWindow(1_000L, ms("2026-03-07T19:30:00-05:00"), "", false),
                ShabbatWindow(ms("2026-04-01T19:00:00-04:00"), ms("2026-04-03T20:30:00-04:00"), "Candle lighting", true),
            ),
            pairHebcalItemsIntoWindows(items, rangeStartEpochMs = 1_000L),
        )
    }

    @Test
    fun mergeKeepsTheActiveWindowUntilFreshCoversNow() {
        val active = ShabbatWindow(100, 200)
        val later = ShabbatWindow(300, 400)
        // At 150 the cached window covering now survives beside the fresh one; at 200, its end, it
        // is dropped, so the end is exclusive.
        assertEquals(listOf(active, later), mergeShabbatWindows(listOf(active), listOf(later), nowEpochMs = 150))
        assertEquals(listOf(later), mergeShabbatWindows(listOf(active), listOf(later), nowEpochMs = 200))
        val refreshed = ShabbatWindow(90, 210)
        // Once a fresh window covers now, the cached one is dropped, and the result keeps the
        // fresh list's order rather than sorting by start.
        assertEquals(listOf(later, refreshed), mergeShabbatWindows(listOf(active), listOf(later, refreshed), 150))
        // With overlapping windows, activeWindow returns the first one in list order that covers
        // the time.
        assertEquals(active, ShabbatCache(0, listOf(active, refreshed)).activeWindow(150))
    }

    @Test
    fun greetingFollowsTheWindowElseTheWeekday() {
        // Noon in the system zone keeps each instant on its own calendar day whatever zone the
        // test machine uses.
        fun noon(date: String) =
            LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // A window's own flag decides the greeting whatever the day. With no window, Saturday noon
        // gives SHABBAT and Wednesday noon gives YOM_TOV.
        assertEquals(ShabbatGreeting.YOM_TOV, greetingForWindow(ShabbatWindow(0, 1, isYomTov = true), noon("2026-04-04")))
        assertEquals(ShabbatGreeting.SHABBAT, greetingForWindow(ShabbatWindow(0, 1), noon("2026-04-01")))
        assertEquals(ShabbatGreeting.SHABBAT, greetingForWindow(null, noon("2026-04-04")))
        assertEquals(ShabbatGreeting.YOM_TOV, greetingForWindow(null, noon("2026-04-01")))
    }
}
