@file:JvmName("KioskLockStoreKt")

package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per file name; renaming "kiosk-lock" would leave the saved lock flag behind.
 */
internal val Context.kioskLockDataStore: DataStore<Preferences> by preferencesDataStore(name = "kiosk-lock")
