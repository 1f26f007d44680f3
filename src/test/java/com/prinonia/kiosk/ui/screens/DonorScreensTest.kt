/*
 * Drives the donor's Compose screens (amount entry, thank-you and license setup) on a real
 * KioskViewModel, against the backend that the class rule starts once. Nodes are found through the
 * English KioskStrings, so the assertions follow the app's wording. awaitText polls the semantics
 * tree for text that appears after asynchronous work. Each test starts its view model with the
 * shared helpers, and finishViewModels ends that work afterwards.
 */
package com.prinonia.kiosk.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.prinonia.kiosk.api.TestBackendRule
import com.prinonia.kiosk.data.KioskStrings
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.state.KioskViewModel.LicenseActivationResult
import com.prinonia.kiosk.state.activatedWithReader
import com.prinonia.kiosk.state.finishViewModels
import com.prinonia.kiosk.state.hostActivityRule
import com.prinonia.kiosk.state.pay
import com.prinonia.kiosk.state.setOnline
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

/** The donor's screens on the real view model, against the backend and terminal stand-ins. Compose's
 *  test rule runs the test on the main thread, so no step here blocks on a call that takes a store's lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class DonorScreensTest {
    companion object {
        /**
         * A class rule starts one backend for every test in the class and stops it after them.
         */
        @get:ClassRule @JvmStatic val backendRule = TestBackendRule()
        val backend get() = backendRule.server
    }

    /**
     * Order 0 registers ComponentActivity so the activity is known before the compose rule, at
     * order 1, starts it.
     */
    @get:Rule(order = 0) val hostActivity = hostActivityRule()

    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val en = KioskStrings.English

    @After fun finish() = finishViewModels()

    private fun show(vm: KioskViewModel, content: @Composable () -> Unit) = compose.setContent { KioskTheme(vm, content) }

    /**
     * Matches on a substring for up to 10 s, so text with amounts or names around it is still
     * found.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun anInvalidOtherAmountAndAnInvalidEmailFirstAreRefused() = runBlocking {
        val vm = startedViewModel(backend)
        // This key is activated without connecting a reader; every check here ends before a
        // payment would start.
        assertEquals(LicenseActivationResult.Success, vm.tryActivateLicense("TAPTOPAY-ORG-2024"))
        setOnline(true)
        show(vm) { AmountScreen(vm, onPaid = {}, onDeclined = {}) }
        compose.onNodeWithText(en.other).performClick()
        // An amount with three decimal places is refused, and Donate now stays disabled.
        compose.onNodeWithText(en.otherAmount).performTextInput("12.345")
        compose.onNodeWithText(en.continueLabel).performClick()
        compose.onNodeWithText(en.pleaseEnterValidAmount).assertExists()
        compose.onNodeWithText(en.donateNow).assertIsNotEnabled()

        compose.onNodeWithText("$25", substring = true).performClick()
        compose.onNodeWithText(en.donateNowOneTime).performClick()
        compose.onNodeWithText(en.emailLabel).performTextInput("not-an-email")
        compose.onNodeWithText(en.nameLabel).performTextInput("Dana")
        // A malformed email is refused on the way to tapping, so no payment intent is created.
        compose.onNodeWithText(en.continueToTap).performClick()
        compose.onNodeWithText(en.pleaseEnterValidEmail).assertExists()
        assertEquals(null, vm.paymentIntentId)
    }

    @Test
    fun offlineHidesMonthlyAndRefusesAnAmountOverTheCap() = runBlocking {
        val vm = activatedWithReader(backend)
        show(vm) { AmountScreen(vm, onPaid = {}, onDeclined = {}) }
        compose.onNodeWithText(en.monthly).assertExists()
        setOnline(false)
        // Going offline shows the notice and removes the Monthly choice.
        awaitText(en.offlineNotice)
        compose.onNodeWithText(en.monthly).assertDoesNotExist()
        compose.onNodeWithText(en.other).performClick()
        // 360.01 is 36,001 cents, one over the offline cap, so the limit message shows and no
        // amount is selected.
        compose.onNodeWithText(en.otherAmount).performTextInput("360.01")
        compose.onNodeWithText(en.continueLabel).performClick()
        compose.onNodeWithText(en.offlineGiftsLimit).assertExists()
        assertEquals(null, vm.amountCents)
        // The network is put back before the test ends.
        setOnline(true)
    }

    @Test
    fun thanksSendsAReceiptRefusesABadEmailAndSkips() = runBlocking {
        val vm = activatedWithReader(backend)
        pay(vm).getOrThrow()
        val sent = vm.paymentIntentId!!
        var round by mutableIntStateOf(0)
        var home = 0
        // key(round) rebuilds ThanksScreen from scratch when round changes, so the second payment
        // starts with a fresh form.
        show(vm) { key(round) { ThanksScreen(vm, onResetToHome = { home++ }) } }
        // The field is first found by its placeholder and then by the text typed into it, to which
        // .org is appended.
        compose.onNodeWithText("you@example.com").performTextInput("donor@example")
        compose.onNodeWithText(en.sendMyReceipt).performClick()
        compose.onNodeWithText(en.pleaseEnterValidEmail).assertExists()
        compose.onNodeWithText("donor@example").performTextInput(".org")
        compose.onNodeWithText(en.sendMyReceipt).performClick()
        awaitText(en.receiptSentTitle)
        // The receipt request carries both this payment's intent id and the corrected email.
        assertTrue(backend.requests().any { it.path() == "/api/attach-receipt" && it.body().contains(sent) && it.body().contains("donor@example.org") })

        vm.reset()
        pay(vm).getOrThrow()
        val skipped = vm.paymentIntentId!!
        round++
        val before = home
        // Skipping calls onResetToHome and still sends an attach-receipt request naming the
        // skipped payment.
        compose.onNodeWithText(en.maybeLater).performClick()
        compose.waitUntil(10_000) { home > before && backend.requests().any { it.path() == "/api/attach-receipt" && it.body().contains(skipped) } }
    }

    @Test
    fun activationShowsTheMessageForARefusedKey() {
        val vm = runBlocking { startedViewModel(backend) }
        show(vm) { LicenseSetupScreen(vm) }
        // An unrecognised key is refused by the backend, and the screen shows the refusal message.
        compose.onNodeWithText("License key").performTextInput("nope42")
        compose.onNodeWithText("Activate").performClick()
        awaitText("That license key wasn't recognized.")
    }
}
