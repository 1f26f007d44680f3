/*
 * Builds TransactionTestCase objects from JSON with Gson and checks that equality and hash codes
 * follow the parsed fields. A different basedOn, or a transactionData list with one entry instead
 * of none, makes two cases unequal.
 */
package com.s.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TransactionTestCaseTest {
    private fun case(basedOn: String, entries: String = "[]") = Gson().fromJson(
        """{"name": "Refund", "type": "20", "initReaderData": "DF01", "transactionData": $entries,
           "contactlessMCProfile": "mc", "basedOn": "$basedOn", "terminalTags": ["9F02", "9C"]}""",
        TransactionTestCase::class.java,
    )

    @Test
    fun fieldsReadFromJsonDecideEquality() {
        assertEquals(case("payment"), case("payment"))
        assertEquals(case("payment").hashCode(), case("payment").hashCode())
        assertNotEquals(case("payment"), case("refund"))
        assertNotEquals(case("payment"), case("payment", "[{}]"))
    }
}
