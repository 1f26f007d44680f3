/*
 * Drives the staff service panel through Compose under Robolectric. The panel runs on a started
 * view model whose license is activated against one test backend shared by the whole class. Each
 * test sets a PIN with panelWithPin, types and clicks by visible text with enter, and waits with
 * awaitText before asserting on the view model or on the backend's recorded requests. After each
 * test the view models are finished and the process-wide PIN throttle is reset, so a lock-out
 * cannot leak into the next test.
 */
package com.prinonia.kiosk.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.TestBackendRule
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.state.KioskViewModel.LicenseActivationResult
import com.prinonia.kiosk.state.awaitMain
import com.prinonia.kiosk.state.finishViewModels
import com.prinonia.kiosk.state.hostActivityRule
import com.prinonia.kiosk.state.startedViewModel
import com.prinonia.kiosk.ui.theme.KioskTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The staff panel on the real view model, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ServicePanelTest {
    companion object {
        /**
         * A class rule, so one backend serves every test in the class and its request history also
         * holds calls from earlier tests; the refresh check therefore counts against a snapshot
         * instead of from zero.
         */
        @get:ClassRule @JvmStatic val backendRule = TestBackendRule()
        val backend get() = backendRule.server
    }

    @get:Rule(order = 0) val hostActivity = hostActivityRule()

    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @After fun finish() = finishViewModels()

    /** The throttle lives as long as the process. */
    @After fun clearThrottle() = PinThrottle.reset()

    private fun panelWithPin(pin: String): KioskViewModel = runBlocking {
        val vm = startedViewModel(backend)
        // Activation must succeed before the PIN is set and the panel shown, so a failed
        // activation stops the test here instead of in a later UI wait.
        assertEquals(LicenseActivationResult.Success, vm.tryActivateLicense("DEMO-ORG-2024"))
        vm.setServicePin(pin)
        compose.setContent { KioskTheme(vm) { ServicePanel(vm, onDismiss = {}, onExitKiosk = {}, onKioskLockChange = {}, onUnregister = {}) } }
        vm
    }

    private fun enter(label: String, pin: String, button: String) {
        compose.onNodeWithText(label).performTextInput(pin)
        compose.onNodeWithText(button).performClick()
    }

    /**
     * Polls the semantics tree for up to 10 000 ms until some node contains the text as a
     * substring, and throws a timeout otherwise.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theDefaultPinForcesAChangeAndAShortPinIsRefused() {
        val vm = panelWithPin("1234")
        enter("PIN", "1234", "Unlock")
        awaitText("still uses the default PIN")
        // Two digits are refused with an inline message; typing 46 into the same field then makes
        // 1246, which is accepted.
        enter("New PIN", "12", "Save PIN")
        compose.onNodeWithText("The PIN needs at least 4 digits.").assertExists()
        compose.onNodeWithText("New PIN").performTextInput("46")
        compose.onNodeWithText("Save PIN").performClick()
        awaitText("Refresh settings")
        assertTrue(runBlocking { vm.verifyServicePin("1246") })
    }

    @Test
    fun fiveWrongPinsLockEntry() {
        panelWithPin("2468")
        repeat(4) {
            enter("PIN", "0000", "Unlock")
            awaitText("Wrong PIN.")
        }
        enter("PIN", "0000", "Unlock")
        awaitText("Too many wrong PINs. Try again in 30 s.")
        // Even the correct PIN cannot be submitted while the lock-out lasts, because Unlock stays
        // disabled.
        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Unlock").assertIsNotEnabled()
    }

    @Test
    fun settingsActionsReachTheBackend() {
        val vm = panelWithPin("2468")
        enter("PIN", "2468", "Unlock")
        awaitText("Refresh settings")

        // Flips whatever state the org's settings start in, so the check holds for either starting
        // value.
        val shabbat = !vm.settings.shabbatBlockEnabled
        compose.onNodeWithText("Shabbat block").performScrollTo().performClick()
        awaitMain { vm.settings.shabbatBlockEnabled == shabbat }
        assertEquals(shabbat, runBlocking { ApiClient.shared.fetchKioskSettings() }.shabbatBlockEnabled)

        // Snapshot of earlier settings fetches, so the refresh shows up as a new request despite
        // the shared history.
        val fetches = backend.requests().count { it.path() == "/api/settings" }
        compose.onNodeWithText("Refresh settings").performScrollTo().performClick()
        awaitMain { backend.requests().count { it.path() == "/api/settings" } > fetches }

        compose.onNodeWithText("Clear license key").performScrollTo().performClick()
        assertEquals("", vm.licenseKey)
        assertEquals("", ApiClient.shared.licenseKey)
    }
}
