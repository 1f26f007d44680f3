package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk-license")

/**
 * Persists the organization's license key. [load] returns "" when no key is stored.
 */
class LicenseKeyStore(private val context: Context) {
    suspend fun load(): String =
        context.licenseDataStore.data.map { it[LICENSE_KEY] }.first() ?: ""

    suspend fun save(key: String) {
        context.licenseDataStore.edit { it[LICENSE_KEY] = key }
    }

    suspend fun clear() {
        context.licenseDataStore.edit { it.remove(LICENSE_KEY) }
    }

    private companion object {
        val LICENSE_KEY = stringPreferencesKey("license_key_v1")
    }
}
