/*
 * Keeps the serial of the paired reader in a Preferences DataStore, read once per get call and
 * written or removed through atomic edits.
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

/**
 * Top-level delegate, so every PairedReaderStore uses one shared DataStore for this file name.
 */
private val Context.pairedReaderDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "kiosk-paired-reader"
)

/**
 * Persists the serial number of the Reader paired to this device.
 * [get] returns null when no reader has been stored.
 */
class PairedReaderStore(private val context: Context) {
    // first() takes only the current snapshot and a missing key maps to null, so callers don't see
    // later changes.
    suspend fun get(): String? =
        context.pairedReaderDataStore.data
            .map { it[SERIAL_KEY] }
            .first()

    suspend fun set(serial: String) {
        context.pairedReaderDataStore.edit { it[SERIAL_KEY] = serial }
    }

    suspend fun clear() {
        context.pairedReaderDataStore.edit { it.remove(SERIAL_KEY) }
    }

    private companion object {
        /**
         * Renaming this key leaves any serial saved under the old one unread.
         */
        val SERIAL_KEY = stringPreferencesKey("paired_reader_serial_v1")
    }
}
