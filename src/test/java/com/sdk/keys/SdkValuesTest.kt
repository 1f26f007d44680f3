/*
 * Checks two small value rules. A SingleKeyProvider returns the one key from getKey as both its
 * public and its private key. ConfigEntry, read from JSON with Gson, and LongValue compare and
 * hash by their fields.
 */
package com.sdk.keys

import com.google.gson.Gson
import com.sdk.config.ConfigEntry
import com.sdk.pin.LongValue
import java.security.Key
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SdkValuesTest {
    @Test
    fun theOneKeyServesAsPublicAndPrivate() {
        val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        val provider = object : SingleKeyProvider() {
            override fun getKey(): Key = key
            fun privateKey() = getPrivateKey()
        }
        // assertSame shows that the very key object from getKey is returned on both sides.
        assertSame(key, provider.publicKey)
        assertSame(key, provider.privateKey())
    }

    @Test
    fun configEntriesAndLongValuesCompareByTheirFields() {
        fun entry(value: String) = Gson().fromJson(
            """{"tag": "9F1A", "name": "Country", "implementations": [], "value": "$value", "remove": false}""",
            ConfigEntry::class.java,
        )
        assertEquals(entry("0840"), entry("0840"))
        assertEquals(entry("0840").hashCode(), entry("0840").hashCode())
        assertNotEquals(entry("0840"), entry("0124"))
        assertEquals(LongValue(42), LongValue(42))
        assertEquals(LongValue(42).hashCode(), LongValue(42).hashCode())
        assertNotEquals(LongValue(42), LongValue(43))
        // A LongValue is not equal to a plain Long holding the same number.
        assertNotEquals(LongValue(42), 42L)
    }
}
