/*
 * Checks that EntryStore and TransactionData each hand out one shared instance. It checks that
 * distribute sends keys listed in specialKeys to specialData and every other key to generalData,
 * and that reset empties both maps.
 */
package com.s.emv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TransactionDataTest {
    @Test
    fun entriesAreSharedAndDistributedBySpecialKeys() {
        EntryStore.getInstance().entries["9F02"] = byteArrayOf(0, 0, 0, 0, 1, 0)
        EntryStore.getInstance().entries["5A"] = byteArrayOf(0x41, 0x11)
        assertSame(EntryStore.getInstance().entries, EntryStore.getInstance().entries)

        val data = TransactionData.getInstance()
        assertSame(data, TransactionData.getInstance())
        assertEquals(CvmMethod.ABORTED, data.cvmMethod)
        data.specialKeys.add("5A")
        data.distribute(EntryStore.getInstance().entries)
        // Only 9F02 lands in generalData, because 5A was marked special before distributing.
        assertEquals(setOf("9F02"), data.generalData.keys)
        assertArrayEquals(byteArrayOf(0x41, 0x11), data.specialData["5A"])

        data.setRawData(byteArrayOf(1, 2, 3))
        data.setSuffix(byteArrayOf(1, 2, 3))
        data.reset()
        assertTrue(data.generalData.isEmpty() && data.specialData.isEmpty())
    }
}
