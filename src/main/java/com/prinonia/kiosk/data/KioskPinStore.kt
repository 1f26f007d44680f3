package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.kioskPinDataStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk-pin")

class KioskPinStore(private val context: Context) {
    /** Returns the currently stored PIN, defaulting to "1234" when none is stored. */
    suspend fun get(): String =
        context.kioskPinDataStore.data.map { it[PIN_KEY] }.first() ?: DEFAULT_PIN

    /** Persists a new PIN. */
    suspend fun set(pin: String) {
        context.kioskPinDataStore.edit { it[PIN_KEY] = pin }
    }

    /** Returns true if the given input matches the stored PIN. */
    suspend fun verify(input: String): Boolean = input == get()

    /** Returns true if the stored PIN equals the default PIN. */
    suspend fun isDefault(): Boolean = get() == DEFAULT_PIN

    companion object {
        const val DEFAULT_PIN = "1234"
        /**
         * set() stores any string unchanged; nothing in this store checks it against
         * MIN_PIN_LENGTH.
         */
        const val MIN_PIN_LENGTH = 4

        /**
         * Renaming this key loses the saved PIN, so get() returns DEFAULT_PIN again.
         */
        private val PIN_KEY = stringPreferencesKey("kiosk_pin_v1")
    }
}
