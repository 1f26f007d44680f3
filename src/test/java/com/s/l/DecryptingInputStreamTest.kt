/*
 * Checks DecryptingInputStream built with fixed arguments. A 16-byte input whose last byte is 3
 * reads back unchanged but cut to its first 13 bytes, an 8-byte block of eights reads as empty,
 * and a 5-byte input throws.
 */
package com.s.l

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DecryptingInputStreamTest {
    private fun stream(bytes: ByteArray) =
        DecryptingInputStream(ByteArrayInputStream(bytes), intArrayOf(1, 2), 0, ByteArray(8), 8, 0, 0, 1)

    @Test
    fun blocksPastTheCounterLimitPassAndTheLastIsTrimmedByItsFinalByte() {
        val input = ByteArray(16) { it.toByte() }.also { it[15] = 3 }
        assertArrayEquals(input.copyOf(13), stream(input).readBytes())
        assertEquals(-1, stream(ByteArray(8) { 8 }).read())
        assertThrows(IllegalStateException::class.java) { stream(ByteArray(5)).read() }
    }
}
