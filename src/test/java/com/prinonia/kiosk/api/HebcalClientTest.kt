/*
 * Checks HebcalClient against a stub Hebcal server on a free port, whose address reaches the
 * client through the kiosk.hebcal.url system property. One test fetches a range by geonameid and
 * checks which categories remain, how many havdalah items there are, and that they are in time
 * order; the other fetches by zip code.
 */
package com.prinonia.kiosk.api

import com.prinonia.stubs.hebcal.HebcalServer
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class HebcalClientTest {
    companion object {
        lateinit var hebcal: HebcalServer

        @BeforeClass @JvmStatic
        fun startHebcal() {
            hebcal = HebcalServer.start(0)
            System.setProperty("kiosk.hebcal.url", hebcal.url())
        }

        @AfterClass @JvmStatic
        fun stopHebcal() = hebcal.stop()
    }

    /**
     * Timed items carry an offset date-time and all-day items only a date, which is read as
     * midnight UTC so both kinds sort on one time line.
     */
    private fun instant(date: String): Instant = runCatching { OffsetDateTime.parse(date).toInstant() }
        .getOrElse { LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant() }

    @Test
    fun geonameidRangeKeepsOnlyCandlesHavdalahAndHolidaysInTimeOrder() = runBlocking {
        val result = HebcalClient().fetchByGeonameid("5128581")
        val categories = result.items.map { it.category }.toSet()
        // Removing holiday and then comparing requires both candles and havdalah to be present,
        // and allows no category other than those three.
        assertEquals(setOf("candles", "havdalah"), categories - "holiday")
        // 33 days always hold at least four Shabbatot.
        assertTrue(result.items.count { it.category == "havdalah" } >= 4)
        val times = result.items.map { instant(it.date) }
        assertEquals(times.sorted(), times)
        assertTrue(result.rangeStartEpochMs <= times.first().toEpochMilli())
    }

    @Test
    fun zipGivesThisWeeksShabbat() = runBlocking {
        val items = HebcalClient().fetchByZip("10001")
        assertTrue(items.any { it.category == "havdalah" && it.title.startsWith("Havdalah: ") })
        assertTrue(items.none { it.category == "parashat" })
    }
}
