/*
 * Stores one KioskSettings value as a JSON string under a single key in a Preferences DataStore.
 * save encodes then writes, load takes the current snapshot and decodes it, and clear deletes the
 * key; all three share the companion's key and Json setup.
 */
package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

internal val Context.kioskDataStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk-settings")

class SettingsCache(private val context: Context) {

    suspend fun save(settings: KioskSettings) {
        val serialized = json.encodeToString(KioskSettings.serializer(), settings)
        context.kioskDataStore.edit { prefs -> prefs[SETTINGS_KEY] = serialized }
    }

    suspend fun load(): KioskSettings? {
        // Reads a single snapshot via first() rather than observing later changes; a missing key
        // returns null.
        val raw = context.kioskDataStore.data
            .map { prefs -> prefs[SETTINGS_KEY] }
            .first() ?: return null
        // JSON that fails to decode also yields null, so callers cannot tell bad data from
        // absence.
        return runCatching {
            json.decodeFromString(KioskSettings.serializer(), raw)
        }.getOrNull()
    }

    suspend fun clear() {
        context.kioskDataStore.edit { prefs -> prefs.remove(SETTINGS_KEY) }
    }

    private companion object {
        val SETTINGS_KEY = stringPreferencesKey("settings_json_v1")
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
