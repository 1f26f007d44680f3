package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Its own file name keeps this queue apart from the paired-reader store.
 */
private val Context.attachQueueDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "kiosk-attach-queue"
)

/**
 * Receipt-attach retry queue, DataStore (Preferences) + JSON.
 *
 * Pending receipt-attach requests (payment intent id plus optional email and
 * name) are stored as a JSON array of [Entry] under a single preference key.
 * Undecodable stored data is dropped and the queue is reset.
 *
 * [prune] drops entries older than [Storage.DEFAULT_MAX_AGE_MS] (7 days) or
 * with more than [Storage.DEFAULT_MAX_ATTEMPTS] (60) attempts by default;
 * both limits can be overridden per call. Failure count is bumped via
 * [recordFailure] so [prune] can age-out permanently broken intents.
 */
class ReceiptAttachQueue private constructor(private val context: Context) {

    @Serializable
    data class Entry(
        val id: String = UUID.randomUUID().toString(),
        val paymentIntentId: String,
        val email: String? = null,
        val name: String? = null,
        val queuedAtMs: Long = System.currentTimeMillis(),
        val attempts: Int = 0,
    )

    private val lock = Mutex()

    suspend fun enqueue(paymentIntentId: String, email: String?, name: String?) {
        lock.withLock {
            val current = readUnlocked().toMutableList()
            // Every call adds a new entry, even for a paymentIntentId already queued.
            current.add(Entry(paymentIntentId = paymentIntentId, email = email, name = name))
            save(current)
        }
    }

    suspend fun list(): List<Entry> = lock.withLock { readUnlocked() }

    suspend fun remove(entryId: String) = lock.withLock {
        val current = readUnlocked()
        save(current.filter { it.id != entryId })
    }

    /**
     * Increment the failure counter for [entryId] without removing the entry,
     * so [prune] can age-out permanently broken intents.
     */
    suspend fun recordFailure(entryId: String) = lock.withLock {
        val current = readUnlocked().map {
            if (it.id == entryId) it.copy(attempts = it.attempts + 1) else it
        }
        save(current)
    }

    /**
     * Drop entries older than [maxAgeMs] or with attempts above [maxAttempts].
     * Returns the number of entries pruned.
     */
    suspend fun prune(
        maxAgeMs: Long = Storage.DEFAULT_MAX_AGE_MS,
        maxAttempts: Int = Storage.DEFAULT_MAX_ATTEMPTS,
    ): Int = lock.withLock {
        val now = System.currentTimeMillis()
        val current = readUnlocked()
        val kept = current.filter {
            // Limits are inclusive: an entry exactly maxAgeMs old, or with exactly 60 attempts, is
            // kept; 61 attempts drops it.
            now - it.queuedAtMs <= maxAgeMs && it.attempts <= maxAttempts
        }
        // Skips the DataStore write when nothing was dropped.
        if (kept.size != current.size) save(kept)
        current.size - kept.size
    }

    suspend fun clear() = lock.withLock { save(emptyList()) }

    /**
     * Callers must already hold lock; Mutex is not reentrant, so locking here would deadlock.
     */
    private suspend fun readUnlocked(): List<Entry> {
        val raw = context.attachQueueDataStore.data
            .map { it[Storage.QUEUE_KEY] }
            .first()
            ?: return emptyList()

        return runCatching {
            Storage.json.decodeFromString(ListSerializer(Entry.serializer()), raw)
        }.getOrElse {
            // Reset the queue rather than throwing on undecodable data.
            save(emptyList())
            emptyList()
        }
    }

    private suspend fun save(entries: List<Entry>) {
        context.attachQueueDataStore.edit {
            it[Storage.QUEUE_KEY] = Storage.json.encodeToString(
                ListSerializer(Entry.serializer()),
                entries,
            )
        }
    }

    private object Storage {
        /**
         * 7 days = 604,800,000 ms.
         */
        const val DEFAULT_MAX_AGE_MS: Long = 7L * 24L * 60L * 60L * 1000L
        const val DEFAULT_MAX_ATTEMPTS: Int = 60
        val QUEUE_KEY = stringPreferencesKey("attach_queue_v1")

        // `encodeDefaults = true` so fields holding their default values are
        // still written; unknown keys are ignored when reading.
        val json: Json = Json {
            ignoreUnknownKeys = true
            // Without this, an entry's id and queuedAtMs would be left out of the JSON and
            // regenerated on every decode, so remove and recordFailure could never match an id and
            // prune would never see an entry age.
            encodeDefaults = true
        }
    }

    companion object {
        @Volatile private var instance: ReceiptAttachQueue? = null
        fun shared(context: Context): ReceiptAttachQueue =
            instance ?: synchronized(this) {
                // applicationContext keeps the process-wide instance from holding on to an
                // Activity; the second null check stops two threads that both missed the fast path
                // from creating two instances.
                instance ?: ReceiptAttachQueue(context.applicationContext).also { instance = it }
            }
    }
}
