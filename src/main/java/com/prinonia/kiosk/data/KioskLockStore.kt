package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class KioskLockStore(private val context: Context) {
    /**
     * Reads one snapshot of the stored flag; the lock counts as off until set() has written it
     * once.
     */
    suspend fun get(): Boolean =
        context.kioskLockDataStore.data.map { it[LOCK_KEY] }.first() ?: false

    suspend fun set(enabled: Boolean) {
        context.kioskLockDataStore.edit { it[LOCK_KEY] = enabled }
    }

    companion object {
        private val LOCK_KEY = booleanPreferencesKey("kiosk_lock_enabled_v1")
    }
}
