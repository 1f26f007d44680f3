@file:JvmName("SettingsCacheKt")

package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per file name; renaming it leaves saved settings unread.
 */
internal val Context.kioskDataStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk-settings")
