/*
 * Persists one on/off lock flag in the "kiosk-lock" Preferences DataStore through suspend calls,
 * reporting false until a value has been written.
 */
package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.kioskLockDataStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk-lock")

class KioskLockStore(private val context: Context) {
    // Takes only the first emission, so this returns a one-time snapshot and does not observe
    // later changes.
    suspend fun get(): Boolean =
        context.kioskLockDataStore.data.map { it[LOCK_KEY] }.first() ?: false

    suspend fun set(enabled: Boolean) {
        // The edit call applies the write atomically and suspends until it is stored.
        context.kioskLockDataStore.edit { it[LOCK_KEY] = enabled }
    }

    companion object {
        private val LOCK_KEY = booleanPreferencesKey("kiosk_lock_enabled_v1")
    }
}
