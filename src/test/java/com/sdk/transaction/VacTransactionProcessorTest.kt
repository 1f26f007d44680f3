/*
 * Runs VacTransactionProcessor under Robolectric against a scripted card channel. It checks the
 * status, result tags and exchanged commands for a payment and a refund, then for a refused answer
 * and an absent card. perform builds a TransactionConfig holding a fixed six-byte 9F02 value and a
 * one-byte 9C value from type, so only that byte differs between runs.
 */
package com.sdk.transaction

import androidx.test.core.app.ApplicationProvider
import com.visa.vac.tc.emvconverter.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VacTransactionProcessorTest {
    /** A card that answers the selection with 90 00 and the processing options with the given answer. */
    private class Card(private val options: String, private val present: Boolean = true) : CardChannel {
        /**
         * The second command byte picks the answer: 0xA4 gets 6F00 9000, and any other command
         * gets the scripted options.
         */
        override fun transceive(command: ByteArray): ByteArray =
            Utils.fromHexString(if (command[1] == 0xA4.toByte()) "6F009000" else options)

        override fun isCardPresent() = present
    }

    private fun perform(card: Card, type: Int): TransactionResult {
        val config = TransactionConfig(hashMapOf("9F02" to byteArrayOf(0, 0, 0, 0, 0x12, 0x50), "9C" to byteArrayOf(type.toByte())))
        return VacTransactionProcessor.getInstance(ApplicationProvider.getApplicationContext()).performTransaction(card, config)
    }

    @Test
    fun paymentsAndRefundsRunOverTheCardChannelAndKeepTheirCvm() {
        val payment = perform(Card("77069F6C0280009000"), 0x00)
        assertEquals(TransactionStatus.COMPLETED, payment.status)
        assertArrayEquals(byteArrayOf(0xDF.toByte(), 0x03, 1, 0x02), payment.resultTlv["DF03"])
        assertArrayEquals(ByteArray(6) { -103 }, payment.resultTlv["DF01"])
        assertEquals(2, payment.commands.size)
        // The six 9F02 bytes, ending 12 50, appear right before the 9C byte 00, followed by one
        // more 00; the refund below differs only in 20 there.
        assertEquals("80A8000009830712000000001250" + "0000", Utils.getHexString(payment.commands[1]))
        assertEquals("77069F6C0280009000", Utils.getHexString(payment.responses[1]))

        val refund = perform(Card("77069F6C0240009000"), 0x20)
        assertEquals(TransactionStatus.COMPLETED, refund.status)
        assertArrayEquals(byteArrayOf(0xDF.toByte(), 0x03, 1, 0x1E), refund.resultTlv["DF03"])
        assertEquals("80A8000009830712000000001250" + "2000", Utils.getHexString(refund.commands[1]))
    }

    @Test
    fun aRefusedOrMissingCardEndsTheTransactionWithoutCvm() {
        val declined = perform(Card("6985"), 0x00)
        assertEquals(TransactionStatus.DECLINED, declined.status)
        assertNull(declined.resultTlv["DF03"])
        // A card reporting itself absent ends as ABORTED even though its scripted answer would be
        // 90 00.
        assertEquals(TransactionStatus.ABORTED, perform(Card("9000", present = false), 0x00).status)
    }
}
