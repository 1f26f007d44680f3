@file:JvmName("DeviceIdStoreKt")

package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore for this file name across the process.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "pushko_device")
