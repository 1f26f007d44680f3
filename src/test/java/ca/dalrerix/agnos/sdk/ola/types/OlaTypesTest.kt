/*
 * Checks the OLA value types: AID and BCD copy bytes on the way in and out, the BCD date and time
 * builders pack two decimal digits per byte, and the kernel code lookups return null for unknown
 * or null codes.
 */
package ca.dalrerix.agnos.sdk.ola.types

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OlaTypesTest {
    @Test
    fun aidAndBcdHandOutCopiesOfTheirBytes() {
        val source = byteArrayOf(0xA0.toByte(), 0, 0, 0, 3, 0x10, 0x10)
        val aid = AID.FromBytes(source)
        source[0] = 0
        // The assertion below holds only if writing into the array that asBytes returns leaves the
        // AID unchanged, as happens when each call hands out a copy.
        aid.asBytes()[1] = 9
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0, 0, 0, 3, 0x10, 0x10), aid.asBytes())

        // Each field becomes one byte whose hex digits read as its decimal value, so 24, 12 and 31
        // pack to 0x24, 0x12 and 0x31.
        assertArrayEquals(byteArrayOf(0x24, 0x12, 0x31), BCD.BCD_YYMMDD(24, 12, 31).asBytes())
        assertArrayEquals(byteArrayOf(0x07, 0x45, 0x00), BCD.BCD_HHMMSS(7, 45, 0).asBytes())
        val packed = byteArrayOf(0x09, 0x99.toByte())
        val bcd = BCD.FromBytes(packed)
        packed[0] = 0
        assertArrayEquals(byteArrayOf(0x09, 0x99.toByte()), bcd.asBytes())
    }

    @Test
    fun kernelCodesMapToTheirEntriesAndUnknownOnesToNull() {
        assertEquals(OlaCvmEmv.OnlinePin, OlaCvmEmv.FromInt(3))
        assertEquals(OlaCvmEmv.OfflinePinCiphered_Signature, OlaCvmEmv.FromInt(8))
        assertNull(OlaCvmEmv.FromInt(9))
        assertNull(OlaCvmEmv.FromInt(null))
        assertEquals(OlaError.OLA_OK, OlaError.FromInt(0))
        assertNull(OlaError.FromInt(1))
    }
}
