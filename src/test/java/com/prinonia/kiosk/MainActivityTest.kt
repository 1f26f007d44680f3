package com.prinonia.kiosk

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinonia.kiosk.api.TestBackendRule
import com.prinonia.kiosk.data.KioskLockStore
import com.prinonia.kiosk.data.KioskPinStore
import com.prinonia.kiosk.data.KioskStrings
import com.prinonia.kiosk.data.LicenseKeyStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatStore
import com.prinonia.kiosk.data.ShabbatWindow
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.state.finishViewModels
import com.prinonia.kiosk.state.runningViewModels
import com.prinonia.kiosk.state.setOnline
import com.prinonia.kiosk.stripe.TerminalManager
import com.prinonia.kiosk.stripe.TerminalState
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The kiosk as a user runs it: the manifest's launcher activity, against the backend and terminal stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainActivityTest {
    companion object {
        /**
         * A ClassRule starts one backend for the whole class, so recorded requests accumulate
         * across tests; this is why receipts filters by a per-test email.
         */
        @get:ClassRule @JvmStatic val backendRule = TestBackendRule()
        val backend get() = backendRule.server
    }

    /** Effects resume on the test's (main) thread, as they do on the main thread in the app. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val en = KioskStrings.English
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs after every test on the view models that launch added to runningViewModels.
     */
    @After fun finish() = finishViewModels()

    /** The tablet as left from an earlier run: [key] stored, kiosk lock off, the Shabbat schedule just fetched;
     *  no reader connected yet, as at a process start. */
    private fun launch(key: String?, shabbat: List<ShabbatWindow> = emptyList()): KioskViewModel {
        runBlocking {
            // TerminalManager is process-wide, so it is disconnected first to start each test with
            // no reader, as at a fresh process start.
            TerminalManager.forceDisconnect()
            // A null key clears any stored key, which makes the app open on the activation screen.
            if (key == null) LicenseKeyStore(app).clear() else LicenseKeyStore(app).save(key)
            KioskLockStore(app).set(false)
            // This is the PIN that the service panel test types in.
            KioskPinStore(app).set("2468")
            // Stamping the cache with the current time marks the schedule as just fetched; an
            // empty list means no Shabbat window is active.
            ShabbatStore(app).save(ShabbatCache(System.currentTimeMillis(), shabbat))
        }
        // Grants the Bluetooth scan, Bluetooth connect and fine location permissions before
        // launch, so the app finds them already held.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Online is the state every test starts from; the offline test switches it off later.
        setOnline(true)
        lateinit var vm: KioskViewModel
        // ViewModelProvider on the activity returns the same KioskViewModel the activity uses, so
        // the test can read the app's own state.
        scenario.onActivity { vm = ViewModelProvider(it)[KioskViewModel::class.java] }
        // Registering the view model here lets finish deal with it after the test.
        runningViewModels += vm
        return vm
    }

    /**
     * Polls for up to 10 seconds for any node whose text contains the string, so text inside a
     * longer label, such as a chip's amount, also counts.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [done] while the view model's main-thread work and the screen's effects run. */
    private fun await(step: Duration = Duration.ZERO, done: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll advances the main looper by step and runs the work that falls due; with the
        // default zero step it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        done()
    }

    private fun launchWithReader(): KioskViewModel {
        // In ApiClientTest the DEMO-ORG-2024 key decodes to PaymentMethod.BLUETOOTH_READER, so
        // this launch waits for a reader connection.
        val vm = launch("DEMO-ORG-2024")
        await { TerminalManager.state.value is TerminalState.Connected }
        // The Double Chai chip shows that the amount screen is up.
        awaitText("Double Chai")
        return vm
    }

    /**
     * Counts attach-receipt calls whose body contains the email; a distinct email per test keeps
     * the counts apart on the shared backend.
     */
    private fun receipts(email: String) =
        backend.requests().count { it.path() == "/api/attach-receipt" && it.body().contains(email) }

    private fun giveAndSendReceipt(chip: String, email: String) {
        compose.onNodeWithText(chip).performClick()
        compose.onNodeWithText(en.donateNowOneTime).performClick()
        awaitText(en.sendMyReceipt)
        // The email field is found by its placeholder text.
        compose.onNodeWithText("you@example.com").performTextInput(email)
        compose.onNodeWithText(en.sendMyReceipt).performClick()
    }

    @Test
    fun aFreshTabletShowsActivationAndAGoodKeyReachesTheAmountScreenAndTakesADonation() {
        launch(null)
        awaitText("Activate this tablet")
        compose.onNodeWithText("License key").performTextInput("DEMO-ORG-2024")
        compose.onNodeWithText("Activate").performClick()
        awaitText("Double Chai")
        await { TerminalManager.state.value is TerminalState.Connected }
        // Chip labels put the amount and the name on two lines, so the exact text needs the
        // newline.
        compose.onNodeWithText("$18\nChai").performClick()
        compose.onNodeWithText(en.donateNowOneTime).performClick()
        awaitText(en.sendMyReceipt)
    }

    @Test
    fun aDonationReachesThanksAndItsReceiptTheBackendAndADecliningCardTheDeclineScreen() {
        launchWithReader()
        giveAndSendReceipt("$36\nDouble Chai", "paid@example.org")
        // Waits until the backend has recorded the receipt request.
        await { receipts("paid@example.org") > 0 }
        // The next check expects the amount screen once 5 seconds of Compose clock time have
        // passed on the thanks screen.
        compose.mainClock.advanceTimeBy(5_000)
        awaitText("Double Chai")

        // terminal.card is set to decline for this gift only; the finally clears it so later tests
        // in the same JVM get the default card.
        System.setProperty("terminal.card", "decline")
        try {
            compose.onNodeWithText("$18\nChai").performClick()
            compose.onNodeWithText(en.donateNowOneTime).performClick()
            awaitText(en.cardDeclined)
        } finally {
            System.clearProperty("terminal.card")
        }
    }

    @Test
    fun aTapToPayKioskConnectsTheTabletAndTakesADonationWithTheEmailFirst() {
        // With the tap-to-pay key the tablet itself connects as the reader, and the gift flow asks
        // for the email and name before the card is tapped.
        launch("TAPTOPAY-ORG-2024")
        await { TerminalManager.state.value is TerminalState.Connected }
        awaitText("$25")
        // Substring matching finds the $25 chip whatever name is printed under the amount.
        compose.onNodeWithText("$25", substring = true).performClick()
        compose.onNodeWithText(en.donateNowOneTime).performClick()
        compose.onNodeWithText(en.emailLabel).performTextInput("tap@example.org")
        compose.onNodeWithText(en.nameLabel).performTextInput("Dana")
        compose.onNodeWithText(en.continueToTap).performClick()
        awaitText(en.holdCardHere)
        // There is no send-receipt step here because the email was given before the tap, so the
        // receipt-sent screen follows the card.
        awaitText(en.receiptSentTitle)
    }

    @Test
    fun anOfflineGiftIsForwardedWithItsReceiptWhenTheNetworkReturns() {
        launchWithReader()
        setOnline(false)
        awaitText(en.offlineNotice)
        giveAndSendReceipt("$18\nChai", "offline@example.org")
        awaitText(en.receiptQueuedTitle)
        // While the network is off, nothing for this email has reached the backend.
        assertEquals(0, receipts("offline@example.org"))
        setOnline(true)
        // The queue is read off the main thread, where its drain holds the queue's lock; an entry the backend
        // refuses stays queued.
        val queue = ReceiptAttachQueue.shared(app)
        // -1 means the queue has not been read yet, so the wait cannot end before at least one
        // read has finished.
        val queued = AtomicInteger(-1)
        // A one-second looper step per poll gives the main-thread work that forwards the queued
        // gift time to run.
        await(Duration.ofSeconds(1)) {
            // After the receipt reaches the backend, every poll starts another reader thread; the
            // wait ends only when one of them reports an empty queue.
            if (receipts("offline@example.org") > 0) thread { queued.set(runBlocking { queue.list().size }) }
            queued.get() == 0
        }
    }

    @Test
    fun theIdleTimeoutReturnsToTheAmountScreen() {
        val vm = launchWithReader()
        compose.onNodeWithText("$18\nChai").performClick()
        // The $18 chip is held as 1800 cents.
        assertEquals(1800, vm.amountCents)
        // 61 seconds of Compose clock time pass the idle timeout, after which the view model's
        // amount is expected to return to null.
        compose.mainClock.advanceTimeBy(61_000)
        await { vm.amountCents == null }
    }

    @Test
    fun theShabbatOverlayShowsDuringAWindow() {
        val now = System.currentTimeMillis()
        // The window began a minute ago and ends in an hour, so the current time falls inside it.
        launch("DEMO-ORG-2024", listOf(ShabbatWindow(now - 60_000, now + 3_600_000, isYomTov = false)))
        awaitText(en.shabbatLockedText)
    }

    @Test
    fun holdingTheCornerOpensTheServicePanelWhereKioskLockStartsLockTaskModeAndExitStopsIt() {
        launch("DEMO-ORG-2024")
        awaitText("Double Chai")
        // Presses 20 pixels in from the top right corner and keeps the finger down.
        compose.onRoot().performTouchInput { down(Offset(width - 20f, 20f)) }
        // Advances the clock one second at a time, up to 8 seconds, stopping once the panel
        // appears, so the test does not depend on the exact hold length.
        repeat(8) { if (compose.onAllNodes(hasText("Service panel")).fetchSemanticsNodes().isEmpty()) compose.mainClock.advanceTimeBy(1_000) }
        compose.onRoot().performTouchInput { up() }
        awaitText("Service panel")
        // 2468 is the PIN that launch stored.
        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Unlock").performClick()
        awaitText("Kiosk lock")

        val activityManager = app.getSystemService(ActivityManager::class.java)!!
        compose.onNodeWithText("Kiosk lock").performClick()
        // Tapping Kiosk lock puts the activity into lock task mode; Exit kiosk leaves that mode
        // and also closes the panel.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        compose.onNodeWithText("Exit kiosk").performClick()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        compose.onNodeWithText("Service panel").assertDoesNotExist()
    }
}
