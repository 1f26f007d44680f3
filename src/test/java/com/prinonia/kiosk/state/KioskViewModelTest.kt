/*
 * Drives KioskViewModel end to end through license activation, payments, receipts, cached start-up
 * state and update download, against backend and Hebcal stubs started once for the class. Each
 * test builds its view model with startedViewModel, and finishViewModels cancels that work
 * afterwards. Network state is flipped with setOnline, and awaitMain steps the main looper's clock
 * so that retries and drains waiting on a delay run within the test. Several tests change the
 * shared ApiClient's device id and license key directly.
 */
package com.prinonia.kiosk.state

import android.app.Application
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.Cadence
import com.prinonia.kiosk.api.startTestBackend
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.LicenseKeyStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.data.ShabbatCache
import com.prinonia.kiosk.data.ShabbatGreeting
import com.prinonia.kiosk.data.ShabbatStore
import com.prinonia.kiosk.data.ShabbatWindow
import com.prinonia.kiosk.state.KioskViewModel.AttachResult
import com.prinonia.kiosk.state.KioskViewModel.LicenseActivationResult
import com.prinonia.stubs.backend.BackendServer
import com.prinonia.stubs.hebcal.HebcalServer
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The kiosk's jobs through the view model, against the backend, Hebcal and terminal stand-ins.
 *  The test thread is not the main thread, so a suspend call that waits for a lock held by a
 *  coroutine on the main thread does not block that coroutine, as in the app. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class KioskViewModelTest {
    companion object {
        lateinit var backend: BackendServer
        lateinit var hebcal: HebcalServer

        /**
         * The backend helper also points kiosk.api.url at the backend; the Hebcal server gets a
         * free port and its own property.
         */
        @BeforeClass @JvmStatic
        fun startStandIns() {
            backend = startTestBackend()
            hebcal = HebcalServer.start(0)
            System.setProperty("kiosk.hebcal.url", hebcal.url())
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            backend.stop()
            hebcal.stop()
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Its deviceId and licenseKey are set directly by the tests; startedViewModel clears deviceId
     * so each view model sets it afresh.
     */
    private val api = ApiClient.shared

    private suspend fun started(): KioskViewModel = startedViewModel(backend)

    @After fun finish() = finishViewModels()

    @Test
    fun activationStoresAGoodKeyAndMapsARefusalALockOutAndAnUnreachableBackend() = runBlocking {
        val vm = started()
        // A blank key is answered with UnknownLicense, while the next line shows a lower-case key
        // accepted and stored upper-cased.
        assertEquals(LicenseActivationResult.UnknownLicense, vm.tryActivateLicense("  "))
        assertEquals(LicenseActivationResult.Success, vm.tryActivateLicense("demo-org-2024"))
        assertEquals("DEMO-ORG-2024", LicenseKeyStore(app).load())
        assertEquals("Congregation Beth Demo", vm.settings.orgName)
        assertEquals(vm.settings, SettingsCache(app).load())

        // A fresh device id gives the lock-out count a clean start. Five wrong keys are each
        // refused, then even the good key gets LockedOut(15), and the client keeps the key
        // activated earlier.
        api.deviceId = "locked-out-device"
        repeat(5) { assertEquals(LicenseActivationResult.UnknownLicense, vm.tryActivateLicense("WRONG-KEY-$it")) }
        assertEquals(LicenseActivationResult.LockedOut(15), vm.tryActivateLicense("DEMO-ORG-2024"))
        assertEquals("DEMO-ORG-2024", api.licenseKey)

        // The port is bound, but nothing ever reads from or answers on it, so the request gets no
        // reply and the view model maps that to Offline.
        ServerSocket(0).use { silent ->
            System.setProperty("kiosk.api.url", "https://localhost:${silent.localPort}")
            assertEquals(LicenseActivationResult.Offline, vm.tryActivateLicense("DEMO-ORG-2024"))
        }
    }

    @Test
    fun paymentRunsOnlineAndOfflineAndOfflineRefusesMonthlyAndOverCapGifts() = runBlocking {
        val vm = activatedWithReader(backend)
        assertTrue(pay(vm).isSuccess)
        assertTrue(vm.paymentIntentId!!.startsWith("pi_"))

        vm.reset()
        setOnline(false)
        vm.chooseCadence(Cadence.Monthly)
        assertEquals("monthly donations require a connection", pay(vm).exceptionOrNull()?.message)
        vm.chooseCadence(Cadence.OneTime)
        // Offline, a one-time gift one cent over the cap fails, while exactly 36,000 cents
        // succeeds, so the cap is inclusive; an offline payment sets no intent id.
        assertEquals("amount 36001 exceeds the offline cap of 36000 cents", pay(vm, 36_001).exceptionOrNull()?.message)
        assertTrue(pay(vm, 36_000).isSuccess)
        assertEquals(null, vm.paymentIntentId)
    }

    @Test
    fun receiptNeedsAnEmailIsSentOnlineAndQueuedOfflineUntilTheDrain() = runBlocking {
        val vm = activatedWithReader(backend)
        pay(vm).getOrThrow()
        vm.email = " "
        // A blank email is refused before anything is sent.
        assertEquals(AttachResult.Error("Please enter a valid email."), vm.attachReceiptForCurrentPayment())
        vm.email = "donor@example.org"
        assertEquals(AttachResult.Sent, vm.attachReceiptForCurrentPayment())

        vm.reset()
        pay(vm).getOrThrow()
        val intentId = vm.paymentIntentId!!
        setOnline(false)
        vm.email = "donor@example.org"
        // Offline, the receipt is queued under the payment's intent id, and no attach request
        // reaches the backend yet.
        assertEquals(AttachResult.Queued, vm.attachReceiptForCurrentPayment())
        assertTrue(ReceiptAttachQueue.shared(app).list().any { it.paymentIntentId == intentId })
        val attaches = { backend.requests().count { it.path() == "/api/attach-receipt" && it.body().contains(intentId) } }
        assertEquals(0, attaches())

        setOnline(true)
        // Stepping the main clock a second per pass lets a delayed drain run once the network is
        // back, until the backend sees the attach.
        awaitMain(Duration.ofSeconds(1)) { attaches() > 0 }
    }

    @Test
    fun cachedSettingsAndShabbatWindowApplyAtStartAndAFailedFetchRetriesKeepingThem() = runBlocking {
        val cached = KioskSettings.Defaults.copy(orgName = "Cached Shul", shabbatBlockEnabled = true)
        SettingsCache(app).save(cached)
        val now = System.currentTimeMillis()
        // The cached window spans a minute either side of now and is yom tov, so start-up alone
        // must lock the kiosk with the yom tov greeting.
        ShabbatStore(app).save(ShabbatCache(now, listOf(ShabbatWindow(now - 60_000, now + 60_000, isYomTov = true))))
        val vm = started()
        awaitMain { vm.isShabbatLocked }
        assertEquals(ShabbatGreeting.YOM_TOV, vm.shabbatGreeting)

        // With this key the settings fetch fails; waiting for two more settings requests shows a
        // retry, while the cached settings stay in place.
        api.licenseKey = "DISABLED-ORG-2024"
        val fetches = { backend.requests().count { it.path() == "/api/settings" } }
        val before = fetches()
        vm.loadSettings()
        awaitMain(Duration.ofSeconds(1)) { fetches() >= before + 2 }
        assertEquals(cached, vm.settings)
        assertTrue(vm.settingsRestoredFromCache)
    }

    @Test
    fun updateDownloadsWithProgressIntoAnInstallerSessionAndAMissingApkFails() = runBlocking {
        SettingsCache(app).save(KioskSettings.Defaults.copy(apkUrl = backend.url() + "/files/missing.apk"))
        val vm = started()
        vm.downloadAndInstallUpdate()
        // A missing APK ends in Failed, with the HTTP status in its message.
        awaitMain { vm.updateDownloadState is UpdateDownloadState.Failed }
        assertTrue((vm.updateDownloadState as UpdateDownloadState.Failed).message.contains("HTTP 404"))

        vm.dismissUpdateError()
        assertEquals(LicenseActivationResult.Success, vm.tryActivateLicense("DEMO-ORG-2024"))
        assertTrue(vm.updateAvailable)
        val seen = java.util.Collections.synchronizedList(mutableListOf<UpdateDownloadState>())
        // The observer records the download state on every snapshot write, so states that pass
        // between polls are still caught.
        val observer = Snapshot.registerGlobalWriteObserver { seen += vm.updateDownloadState }
        vm.downloadAndInstallUpdate()
        awaitMain { seen.lastOrNull() == UpdateDownloadState.Idle }
        observer.dispose()
        // The last progress recorded before the return to Idle is 1f, and the finished download
        // leaves exactly one installer session.
        assertEquals(UpdateDownloadState.Downloading(1f), seen.last { it is UpdateDownloadState.Downloading })
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }
}
