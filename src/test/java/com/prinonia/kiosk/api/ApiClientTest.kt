package com.prinonia.kiosk.api

import com.prinonia.kiosk.data.PaymentMethod
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    companion object {
        @get:ClassRule @JvmStatic val backendRule = TestBackendRule()
        val backend get() = backendRule.server
    }

    /**
     * Expects fetchKioskSettings to fail with a ClientRequestException and returns its message; if
     * the call succeeds or throws anything else, the cast fails the test.
     */
    private fun refusal(client: ApiClient): String = runBlocking {
        runCatching { client.fetchKioskSettings() }.exceptionOrNull() as ClientRequestException
    }.message

    @Test
    fun settingsDecodeAndEveryRequestCarriesTheKioskHeaders() = runBlocking {
        val client = ApiClient().apply {
            licenseKey = "DEMO-ORG-2024"
            deviceId = "device-1"
            readerBattery = 80
            readerStatus = "connected"
        }
        val settings = client.fetchKioskSettings()
        assertEquals("Congregation Beth Demo", settings.orgName)
        // Chip amounts are in cents, so 1800 is $18.
        assertEquals(listOf(1800, 3600, 5400, 10800, 18000, 36000), settings.chipAmountsCents)
        assertEquals("/files/logo.png", settings.logoUrl)
        assertEquals(PaymentMethod.BLUETOOTH_READER, settings.paymentMethod)

        val sent = backend.requests().last()
        assertEquals("/api/settings", sent.path())
        assertEquals("DEMO-ORG-2024", sent.header("X-Pushko-License"))
        assertEquals("device-1", sent.header("X-Pushko-Device-Id"))
        assertEquals("80", sent.header("X-Pushko-Battery"))
        assertEquals("connected", sent.header("X-Pushko-Reader"))
        assertEquals("1.0.11", sent.header("X-Pushko-App-Version"))

        // A null battery and an empty device id must leave those headers out entirely instead of
        // sending blank values, as the last two assertions check.
        client.readerBattery = null
        client.deviceId = ""
        // toggleShabbatBlock(false) both returns the off setting and stores it, which the
        // following fetch confirms.
        assertEquals(false, client.toggleShabbatBlock(false).shabbatBlockEnabled)
        assertEquals(false, client.fetchKioskSettings().shabbatBlockEnabled)
        assertEquals(null, backend.requests().last().header("X-Pushko-Battery"))
        assertEquals(null, backend.requests().last().header("X-Pushko-Device-Id"))
    }

    @Test
    fun refusedKeysSurfaceAsMappableErrors() {
        val client = ApiClient().apply { deviceId = "device-locked" }
        client.licenseKey = "DISABLED-ORG-2024"
        assertTrue(refusal(client).let { it.contains("403") && it.contains("license_disabled") })

        client.licenseKey = "NO-SUCH-KEY"
        // Five attempts with an unknown key are made; the first is checked for license_missing,
        // and the sixth below is refused with 429.
        val refusals = List(5) { refusal(client) }
        assertTrue(refusals.first().let { it.contains("403") && it.contains("license_missing") })
        val lockedOut = refusal(client)
        assertTrue(lockedOut, lockedOut.contains("429") && lockedOut.contains("too_many_license_attempts"))
        // The regex skips the non-digits after retry_after_seconds and captures the number, which
        // must lie between 1 and 900.
        val seconds = Regex("retry_after_seconds\\D+(\\d+)").find(lockedOut)!!.groupValues[1].toInt()
        assertTrue(seconds in 1..900)
    }
}
