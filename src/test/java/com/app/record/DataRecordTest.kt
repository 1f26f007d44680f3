/*
 * Checks that a DataRecord serves as its own RecordProvider, keeps its data array by reference,
 * and exposes its items as a read-only view of the caller's list.
 */
package com.app.record

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRecordTest {
    @Test
    fun aRecordOpensAsItselfAndShowsItsItemsReadOnly() {
        val data = byteArrayOf(1, 2)
        val items = mutableListOf<Any>("a")
        val record = DataRecord("card", items, data)
        val provider: RecordProvider = record
        assertSame(record, provider.open())
        assertEquals("card", record.name)
        assertSame(data, record.data)
        items += "b"
        // The record sees the later append, so it wraps the caller's list rather than copying it,
        // yet the next line shows it refuses writes made through it.
        assertEquals(listOf("a", "b"), record.items)
        assertThrows(UnsupportedOperationException::class.java) { record.items.add("c") }
        assertTrue(DataRecord("empty", byteArrayOf()).items.isEmpty())
    }
}
