/*
 * Stores one serialized Shabbat cache in a DataStore preferences file under a single string key,
 * and builds Shabbat windows from Hebcal items. save encodes the cache to JSON and writes it. load
 * decodes whatever is stored. clear removes the key. The pairing function walks the items in
 * order, holding the pending candle time, title and yom-tov flag until a havdalah closes a window.
 */
package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.prinonia.kiosk.api.HebcalItem
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.shabbatDataStore by preferencesDataStore(name = "kiosk-shabbat")

/**
 * Persists the cached Shabbat windows in DataStore as JSON.
 */
class ShabbatStore(private val context: Context) {
    suspend fun save(cache: ShabbatCache) {
        val payload = json.encodeToString(cache)
        context.shabbatDataStore.edit { prefs -> prefs[CACHE_KEY] = payload }
    }

    suspend fun load(): ShabbatCache? {
        // first() reads the current snapshot once instead of observing later changes.
        val raw = context.shabbatDataStore.data
            .map { prefs -> prefs[CACHE_KEY] }
            .first() ?: return null
        return try {
            json.decodeFromString<ShabbatCache>(raw)
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun clear() {
        context.shabbatDataStore.edit { prefs -> prefs.remove(CACHE_KEY) }
    }

    private companion object {
        val CACHE_KEY = stringPreferencesKey("shabbat_cache_v1")
        /**
         * ignoreUnknownKeys lets payloads carrying extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}

/**
 * Pair Hebcal candles and havdalah items up into windows. Holiday items with
 * the `yomtov` flag mark the window being built as `isYomTov = true`. A
 * havdalah without preceding candles starts at [rangeStartEpochMs].
 */
fun pairHebcalItemsIntoWindows(
    items: List<HebcalItem>,
    rangeStartEpochMs: Long,
): List<ShabbatWindow> {
    val out = mutableListOf<ShabbatWindow>()
    var candlesStart: Long? = null
    var isYomTov = false
    var label = ""
    for (item in items) {
        when (item.category) {
            "candles" -> {
                val ts = parseHebcalInstant(item.date) ?: continue
                // Only the first candles since the last havdalah sets the start and label, so
                // repeated candles stretch the window back to the earliest one.
                if (candlesStart == null) {
                    candlesStart = ts
                    label = item.title
                }
            }
            "havdalah" -> {
                val ts = parseHebcalInstant(item.date) ?: continue
                // With no prior candles, a havdalah at T yields ShabbatWindow(rangeStartEpochMs,
                // T, "", false) unless a yomtov holiday came first.
                val start = candlesStart ?: rangeStartEpochMs
                out += ShabbatWindow(start, ts, label, isYomTov)
                candlesStart = null
                isYomTov = false
                label = ""
            }
            "holiday" -> {
                // The flag sticks until the next havdalah, whether the holiday item comes before
                // or after the candles.
                if (item.yomtov) isYomTov = true
            }
        }
    }
    return out
}

/**
 * Tries offset-bearing ISO text first, then the UTC Instant form. Returns null if neither parses,
 * and the caller then skips that item.
 */
private fun parseHebcalInstant(s: String): Long? = runCatching {
    OffsetDateTime.parse(s).toInstant().toEpochMilli()
}.recoverCatching {
    Instant.parse(s).toEpochMilli()
}.getOrNull()
