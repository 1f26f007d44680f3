package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared DataStore for this file name across the process.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "pushko_device")

/**
 * Persists a stable per-install device ID UUID. If no non-blank value is
 * stored yet, a fresh UUID is minted and persisted on first read.
 */
class DeviceIdStore(private val context: Context) {

    suspend fun loadOrCreate(): String {
        val existing = context.deviceDataStore.data
            .map { prefs -> prefs[DEVICE_ID] ?: "" }
            .first()
        // A blank stored value is treated like a missing key and gets replaced by a new UUID.
        if (existing.isNotBlank()) return existing

        val fresh = UUID.randomUUID().toString()
        // The ID is written before it is returned, so later reads get the same value.
        context.deviceDataStore.edit { prefs -> prefs[DEVICE_ID] = fresh }
        return fresh
    }

    private companion object {
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
