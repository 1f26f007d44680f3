package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.offlineReceiptDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "kiosk-offline-receipts"
)

/**
 * Local ledger of offline receipts, kept in DataStore Preferences as a single
 * JSON-encoded list under one key.
 *
 * Every operation is serialized through [lock].
 */
class OfflineReceiptStore private constructor(
    private val context: Context,
) {

    @Serializable
    data class Entry(
        val offlineRef: String,
        val amountCents: Int,
        /** Donor email, or null when none was given. */
        val email: String? = null,
        /** Optional donor name. */
        val name: String? = null,
        /** Wall-clock millis when the entry was created. */
        val takenAtMs: Long = System.currentTimeMillis(),
    )

    /**
     * Public methods must not call each other inside withLock, or they deadlock.
     */
    private val lock = Mutex()

    /**
     * Add an entry for an offline token. Idempotent on [Entry.offlineRef]:
     * nothing is added if an entry with the same ref already exists.
     */
    suspend fun record(offlineRef: String, amountCents: Int, email: String? = null, name: String? = null) = lock.withLock {
        val all = readUnlocked().toMutableList()
        if (all.none { it.offlineRef == offlineRef }) {
            all.add(Entry(offlineRef = offlineRef, amountCents = amountCents, email = email, name = name))
            save(all)
        }
    }

    /**
     * Update the contact info for an already-recorded token. Does nothing if
     * no entry with [offlineRef] exists.
     */
    suspend fun setContact(offlineRef: String, email: String?, name: String?) = lock.withLock {
        val all = readUnlocked()
        if (all.none { it.offlineRef == offlineRef }) return@withLock
        val updated = all.map {
            if (it.offlineRef == offlineRef) it.copy(email = email, name = name) else it
        }
        save(updated)
    }

    /**
     * Remove and return the entry for [offlineRef]. Removing an unknown ref is
     * a no-op and returns null.
     */
    suspend fun take(offlineRef: String): Entry? = lock.withLock {
        val all = readUnlocked()
        val hit = all.firstOrNull { it.offlineRef == offlineRef } ?: return@withLock null
        save(all.filterNot { it.offlineRef == offlineRef })
        hit
    }

    /**
     * Re-insert an entry, e.g. one that was [take]n but could not be fully
     * processed. Does not duplicate if an entry with the same ref is already
     * present.
     */
    suspend fun put(entry: Entry) = lock.withLock {
        val all = readUnlocked().toMutableList()
        if (all.none { it.offlineRef == entry.offlineRef }) {
            all.add(entry)
            save(all)
        }
    }

    /**
     * Drop entries older than [maxAgeMs] (a week by default). Returns the
     * number pruned.
     */
    suspend fun prune(maxAgeMs: Long = Storage.DEFAULT_MAX_AGE_MS): Int = lock.withLock {
        val all = readUnlocked()
        val cutoff = System.currentTimeMillis() - maxAgeMs
        // Entries exactly at the cutoff, or stamped in the future, are kept.
        val keep = all.filter { it.takenAtMs >= cutoff }
        // Skips the DataStore write when nothing is pruned.
        if (keep.size == all.size) return@withLock 0
        save(keep)
        all.size - keep.size
    }

    suspend fun list(): List<Entry> = lock.withLock { readUnlocked() }

    /**
     * The sum is an Int, so totals past Int.MAX_VALUE wrap.
     */
    suspend fun pendingTotalCents(): Int = list().sumOf { it.amountCents }

    /**
     * The result may already be stale once the lock is released.
     */
    suspend fun contains(offlineRef: String): Boolean =
        list().any { it.offlineRef == offlineRef }

    private suspend fun save(entries: List<Entry>) {
        val blob = Storage.json.encodeToString(ListSerializer(Entry.serializer()), entries)
        context.offlineReceiptDataStore.edit { it[Storage.STORE_KEY] = blob }
    }

    /**
     * Read the serialized entries. If the stored blob cannot be decoded, it is
     * discarded and the store starts empty instead of failing on every read.
     */
    private suspend fun readUnlocked(): List<Entry> {
        // Callers already hold lock, and Mutex is not reentrant, so this and save() must never
        // take it themselves.
        val blob = context.offlineReceiptDataStore.data
            .map { it[Storage.STORE_KEY] }
            .first() ?: return emptyList()
        return runCatching {
            Storage.json.decodeFromString(ListSerializer(Entry.serializer()), blob)
        }.getOrElse {
            // A blob that fails to decode is overwritten with an empty list, so all stored entries
            // are lost rather than kept for a later retry.
            save(emptyList())
            emptyList()
        }
    }

    internal object Storage {
        val STORE_KEY = stringPreferencesKey("offline_receipts_v1")
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val DEFAULT_MAX_AGE_MS: Long = 7L * 24L * 60L * 60L * 1000L

        // Ignores unknown keys on read and always writes default values.
        val json: Json = Json {
            // Blobs with extra fields still decode instead of being wiped by readUnlocked().
            ignoreUnknownKeys = true
            // takenAtMs has a default, so without this it could be left out of the JSON and
            // decoding would stamp it with the read time, which restarts its prune age.
            encodeDefaults = true
        }
    }

    companion object {
        @Volatile
        private var instance: OfflineReceiptStore? = null

        fun shared(context: Context): OfflineReceiptStore =
            instance ?: synchronized(this) {
                // Uses the application context so the singleton never holds an Activity.
                instance ?: OfflineReceiptStore(context.applicationContext).also { instance = it }
            }
    }
}
