/*
 * Checks that the DER writers, DerOutputStream and ArrayEncoder, write each element as one tag
 * byte, a length and the contents. It also checks that AbstractEncodable subclasses compare, hash
 * and encode by that same byte form. The helper der builds the expected bytes, and written
 * captures what a writer puts on a stream.
 */
package com.s.encoding

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class DerEncodingTest {
    private val short = AsnPrimitive(0x04, byteArrayOf(1, 2, 3))
    /**
     * 300 content bytes need the long length form: 0x82, then the two bytes 0x01 0x2C, which make
     * 300.
     */
    private val long = AsnPrimitive(0x02, ByteArray(300) { it.toByte() })

    private fun written(write: (ByteArrayOutputStream) -> Unit) = ByteArrayOutputStream().also(write).toByteArray()

    private fun der(tag: Int, lengthBytes: ByteArray, contents: ByteArray) = byteArrayOf(tag.toByte()) + lengthBytes + contents

    @Test
    fun derStreamWritesEachElementAsTagLengthAndContent() {
        val middle = AsnPrimitive(0x30, ByteArray(200) { 7 })
        // Covers the three length sizes: 3 fits in one byte, 200 is above 127 so it takes 0x81
        // plus one byte, and 300 takes 0x82 plus two bytes.
        val expected = der(0x04, byteArrayOf(3), byteArrayOf(1, 2, 3)) +
            der(0x30, byteArrayOf(0x81.toByte(), 200.toByte()), ByteArray(200) { 7 }) +
            der(0x02, byteArrayOf(0x82.toByte(), 0x01, 0x2C), ByteArray(300) { it.toByte() })
        assertArrayEquals(expected, written { DerOutputStream(it).writePrimitives(arrayOf(short, middle, long)) })
        assertArrayEquals(expected, written { DerOutputStream(it).writeElements(arrayOf<AsnEncodable>(short, middle, long)) })
        assertArrayEquals(expected, written { ArrayEncoder(it).writeAll(arrayOf(short, middle, long)) })
        assertArrayEquals(expected, written { ArrayEncoder(it).writeElements(arrayOf<Encodable>(short, middle, long)) })
    }

    @Test
    fun anElementWrittenWithoutItsTagKeepsLengthAndContent() {
        // With the tag left out, only the length byte 3 and the three content bytes remain.
        assertArrayEquals(byteArrayOf(3, 1, 2, 3), written { DerOutputStream(it).writePrimitive(short, false) })
        assertArrayEquals(byteArrayOf(3, 1, 2, 3), written { ArrayEncoder(it).writeElement(short, false) })
    }

    private class Holder(private val element: Element) : AbstractEncodable() {
        override fun toASN1Primitive() = element
    }

    @Test
    fun encodablesCompareAndEncodeByTheirEncodedForm() {
        val holder = Holder(long)
        assertEquals(holder, Holder(AsnPrimitive(0x02, ByteArray(300) { it.toByte() })))
        assertEquals(holder.hashCode(), Holder(AsnPrimitive(0x02, ByteArray(300) { it.toByte() })).hashCode())
        assertNotEquals(holder, Holder(AsnPrimitive(0x04, ByteArray(300) { it.toByte() })))
        // Compares against an Int hash code, an object of another type, which must not count as
        // equal.
        assertNotEquals(holder, long.hashCode())
        val encoded = der(0x02, byteArrayOf(0x82.toByte(), 0x01, 0x2C), ByteArray(300) { it.toByte() })
        assertArrayEquals(encoded, holder.read())
        assertArrayEquals(encoded, holder.getEncoded("DER"))
        assertArrayEquals(encoded, written { holder.encode(it) })
        assertArrayEquals(encoded, written { holder.encodeTo(it, "DER") })
    }
}
