/*
 * Checks that a ReaderParameters built from a CotsCollectionParameters and an alpha-2 country
 * string equals one built from the same amount, profile, entries and CountryCode given separately.
 * It checks that the getters return those values, and that a different profile, country or amount
 * makes the two unequal.
 */
package com.stripe.reader.config

import com.stripe.cots.common.CotsCollectionParameters
import com.stripe.cots.common.CotsTlvEntry
import com.stripe.currency.Amount
import com.stripe.currency.CountryCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ReaderParametersTest {
    private val entries = listOf(CotsTlvEntry())

    @Test
    fun parametersFromACollectionEqualTheSameFieldsGivenOneByOne() {
        // The null second argument is the same on both sides and is never varied.
        val collected = ReaderParameters(CotsCollectionParameters(Amount(1800), null, "kiosk", entries), "US")
        val given = ReaderParameters(Amount(1800), null, "kiosk", entries, CountryCode.getByAlpha2Code("US"))
        assertEquals(given, collected)
        assertEquals(Amount(1800), collected.getAmount())
        assertEquals("kiosk", collected.getReaderProfile())
        assertEquals(entries, collected.getTlvEntries())
        assertNotEquals(given, ReaderParameters(Amount(1800), null, "other", entries, CountryCode.getByAlpha2Code("US")))
        assertNotEquals(given, ReaderParameters(Amount(1800), null, "kiosk", entries, CountryCode.getByAlpha2Code("CA")))
        assertNotEquals(given, ReaderParameters(Amount(500), null, "kiosk", entries, CountryCode.getByAlpha2Code("US")))
    }
}
