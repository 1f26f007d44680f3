package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Its own file name keeps this queue apart from the paired-reader store.
 */
private val Context.attachQueueDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "kiosk-attach-queue"
)
