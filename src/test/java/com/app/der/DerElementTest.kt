/*
 * Checks DerElement's header and stream for a 100-byte body, and the exceptions it throws for a
 * 200-byte body and for mismatched arguments.
 */
package com.app.der

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DerElementTest {
    @Test
    fun shortLengthsTakeOneHeaderByteAndLongOnesNeedTheHiddenLengthWriter() {
        val content = ByteArray(100) { it.toByte() }
        val element = DerElement(null, content)
        // With a null first argument the header holds only the length, which is a single byte
        // because 100 is under 128.
        assertArrayEquals(byteArrayOf(100), element.header)
        // toStream yields the content alone, without the header.
        assertArrayEquals(content, element.toStream().readBytes())
        assertThrows(IllegalStateException::class.java) { DerElement(null, ByteArray(200)) }
        assertThrows(IllegalArgumentException::class.java) { DerElement(null, 3, byteArrayOf(3), ByteArray(2)) }
    }
}
