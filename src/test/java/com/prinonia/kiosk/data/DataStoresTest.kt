/*
 * Exercises three persisted stores under Robolectric: the settings cache, the receipt attach queue
 * and the offline receipt ledger. The queue and ledger are shared instances whose contents outlive
 * a test, so each test empties them first. Each assertion traces an exact count or order through
 * enqueue, failure, take, put and prune.
 */
package com.prinonia.kiosk.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsCacheRoundTripsAndDropsUnreadableJson() = runBlocking {
        val cache = SettingsCache(context)
        val settings = KioskSettings.Defaults.copy(orgName = "Beth Shalom", logoUrl = "/logo.png")
        cache.save(settings)
        assertEquals(settings, cache.load())

        // Writing malformed JSON straight under the cache's preference key shows that load answers
        // null instead of throwing.
        context.kioskDataStore.edit { it[stringPreferencesKey("settings_json_v1")] = "{not json" }
        assertNull(cache.load())
    }

    @Test
    fun attachQueueAddsEveryEnqueueCountsFailuresAndPrunesInclusively() = runBlocking {
        val queue = ReceiptAttachQueue.shared(context)
        queue.clear()
        queue.enqueue("pi_1", "a@example.org", null)
        queue.enqueue("pi_1", "a@example.org", null)
        val (first, second) = queue.list()
        assertEquals(listOf("pi_1", "pi_1"), queue.list().map { it.paymentIntentId })

        repeat(2) { queue.recordFailure(first.id) }
        // Only the first entry's attempts rise, because failures are counted per entry id and not
        // per payment intent.
        assertEquals(listOf(2, 0), queue.list().map { it.attempts })
        // Two attempts at a limit of two survive; the third failure pushes the count past the
        // limit, and prune removes that entry.
        assertEquals(0, queue.prune(maxAttempts = 2))
        queue.recordFailure(first.id)
        assertEquals(1, queue.prune(maxAttempts = 2))
        assertEquals(listOf(second.id), queue.list().map { it.id })

        // A negative age limit makes even an entry enqueued moments ago too old, so everything
        // goes.
        assertEquals(1, queue.prune(maxAgeMs = -1))
        assertEquals(emptyList<ReceiptAttachQueue.Entry>(), queue.list())
    }

    @Test
    fun offlineLedgerIsIdempotentOnRefAndTotalsPendingGifts() = runBlocking {
        val store = OfflineReceiptStore.shared(context)
        store.list().forEach { store.take(it.offlineRef) }
        store.record("off_1", 1_800)
        // The second record for off_1 is ignored: take later returns the first amount, and the
        // total is 1,800 + 3,600 = 5,400.
        store.record("off_1", 9_900, "late@example.org")
        store.record("off_2", 3_600)
        assertEquals(5_400, store.pendingTotalCents())

        val taken = store.take("off_1")!!
        assertEquals(1_800, taken.amountCents)
        assertNull(store.take("off_1"))
        store.put(taken)
        store.put(taken)
        // Putting the taken entry back twice leaves one copy, placed after off_2.
        assertEquals(listOf("off_2", "off_1"), store.list().map { it.offlineRef })

        assertEquals(0, store.prune())
        assertEquals(2, store.prune(maxAgeMs = -1))
        assertEquals(0, store.pendingTotalCents())
    }
}
