package com.prinonia.kiosk.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.json.Json

/**
 * Hebcal API client.
 * Shabbat-scoped items come from the `shabbat` endpoint (by ZIP or lat/lng)
 * with M=on (Havdalah times) and leyning=off.
 * Date-range items come from the `hebcal` calendar endpoint by geonameid with
 * c=on (candle-lighting), M=on, maj=on and leyning=off, starting
 * [LOOKBACK_DAYS] days back and ending [CACHE_HORIZON_DAYS] days ahead.
 */
class HebcalClient {

    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            // Unknown response fields are skipped rather than failing the decode, and absent
            // nullable fields decode as null.
            json(Json { ignoreUnknownKeys = true; explicitNulls = false })
        }
    }

    private val baseUrl = System.getProperty("kiosk.hebcal.url", "https://www.hebcal.com") + "/shabbat"
    private val calendarUrl = System.getProperty("kiosk.hebcal.url", "https://www.hebcal.com") + "/hebcal"

    // ── Shabbat endpoint — ZIP lookup ─────────────────────────────────────────

    /** Shabbat-scoped calendar items via the ZIP endpoint. */
    suspend fun fetchByZip(zip: String): List<HebcalItem> {
        val resp: HebcalResponse = client.get(baseUrl) {
            parameter("cfg", "json")
            parameter("zip", zip)
            parameter("M", "on")
            parameter("leyning", "off")
        }.body()
        return filterAndSort(resp)
    }

    /** Shabbat-scoped items via the lat/lng endpoint (same semantics as [fetchByZip]). */
    suspend fun fetchByLatLng(latitude: Double, longitude: Double, tzid: String): List<HebcalItem> {
        val resp: HebcalResponse = client.get(baseUrl) {
            parameter("cfg", "json")
            parameter("latitude", latitude.toString())
            parameter("longitude", longitude.toString())
            parameter("tzid", tzid)
            parameter("M", "on")
            parameter("leyning", "off")
        }.body()
        return filterAndSort(resp)
    }

    // ── Calendar endpoint — geonameid lookup ──────────────────────────────────

    /**
     * Fetch calendar items via geonameid + date range, filtered and sorted
     * chronologically, together with the range start in epoch millis.
     */
    suspend fun fetchByGeonameid(geonameid: String): HebcalFetchResult {
        // Both dates come from the system default zone. On 10 March the range runs from 6 March to
        // 7 April.
        val startDate = LocalDate.now().minusDays(LOOKBACK_DAYS)
        val endDate   = LocalDate.now().plusDays(CACHE_HORIZON_DAYS)

        val resp: HebcalResponse = client.get(calendarUrl) {
            parameter("v", "1")
            parameter("cfg", "json")
            parameter("geonameid", geonameid)
            parameter("c", "on")
            parameter("M", "on")
            parameter("maj", "on")
            parameter("leyning", "off")
            parameter("start", startDate.toString())
            parameter("end",   endDate.toString())
        }.body()

        // Convert start date to midnight-millis as range reference
        val rangeStartMs = startDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The range start is midnight in the system zone, while date-only items sort by UTC
        // midnight, so the two can differ by the zone offset.
        return HebcalFetchResult(
            items               = filterAndSort(resp),
            rangeStartEpochMs   = rangeStartMs
        )
    }

    // ── Shared filtering and sorting ──────────────────────────────────────────

    /**
     * Keeps only candles, havdalah and holiday items and sorts them
     * chronologically.
     */
    private fun filterAndSort(resp: HebcalResponse): List<HebcalItem> {
        // Any category other than the three kept here is dropped. An empty item list yields an
        // empty result. sortedBy is stable, so items with equal times keep the response order.
        return resp.items
            .filter { item ->
                when (item.category) {
                    "candles"          -> true
                    "havdalah"         -> true
                    "holiday"          -> true
                    else               -> false
                }
            }
            .sortedBy { item ->
                // dates that parse neither as ISO date-time nor as ISO date sort first (0)
                parseInstantForSort(item.date)
            }
    }

    private fun parseInstantForSort(date: String): Long {
        // Timed entries such as candles and havdalah parse with their own offset. Date-only
        // entries fall back to UTC midnight, and anything else gets 0, so it sorts ahead of every
        // real date.
        return runCatching { OffsetDateTime.parse(date).toInstant().toEpochMilli() }
            .getOrElse {
                runCatching { LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
                    .getOrDefault(0L)
            }
    }

    /**
     * Releases the OkHttp engine. Fetches made after this call fail.
     */
    fun close() {
        client.close()
    }

    private companion object {
        /** How many days ahead the calendar range reaches. */
        const val CACHE_HORIZON_DAYS = 28L

        /** How many days back the calendar range starts. */
        const val LOOKBACK_DAYS = 4L
    }
}
