/*
 * Runs TerminalManager's reader work on the simulated terminal that the application sets up. It
 * covers connection with a backend token, a connect cancelled midway, collect-and-confirm with
 * success, decline and cancellation, and an offline payment forwarded once the network returns.
 * The backend starts once for the class. Before each test the reader is force-disconnected and the
 * paired serial cleared, so no connection or preference carries over. Network loss and return are
 * simulated by calling Robolectric's recorded connectivity callbacks directly.
 */
package com.prinonia.kiosk.stripe

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.api.startTestBackend
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.PairedReaderStore
import com.prinonia.kiosk.data.PaymentMethod
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.stubs.backend.BackendServer
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader jobs through TerminalManager, on the terminal stand-in that KioskApplication initialises. */
@RunWith(RobolectricTestRunner::class)
class TerminalManagerTest {
    companion object {
        lateinit var backend: BackendServer

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = startTestBackend()
            // No test here activates a license, so the key is set on the shared client once.
            ApiClient.shared.licenseKey = "DEMO-ORG-2024"
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val pairedReaders = PairedReaderStore(context)

    /**
     * A connection or saved serial left by an earlier test would change which reader is chosen, so
     * both are cleared first.
     */
    @Before
    fun disconnect() = runBlocking {
        TerminalManager.forceDisconnect()
        pairedReaders.clear()
    }

    private suspend fun connect() = TerminalManager.discoverAndConnect(PaymentMethod.BLUETOOTH_READER, "tml_1", pairedReaders)

    @Test
    fun bluetoothReaderConnectsWithABackendTokenSavesItsSerialAndPrefersThePairedOne() = runBlocking {
        // A blank second argument leaves the manager in Error and saves no serial.
        TerminalManager.discoverAndConnect(PaymentMethod.BLUETOOTH_READER, " ", pairedReaders)
        assertTrue(TerminalManager.state.value is TerminalState.Error)
        assertNull(pairedReaders.get())

        connect()
        assertEquals(TerminalState.Connected("STRM-SIM-0001", 87), TerminalManager.state.value)
        assertEquals("STRM-SIM-0001", pairedReaders.get())
        // The token came from the backend: its last request is the connection-token call.
        assertEquals("/api/connection-token", backend.requests().last().path())

        TerminalManager.forceDisconnect()
        pairedReaders.set("STRM-SIM-0002")
        // With STRM-SIM-0002 saved, connect picks it over the first reader found.
        connect()
        assertEquals(TerminalState.Connected("STRM-SIM-0002", 42), TerminalManager.state.value)
    }

    @Test
    fun aConnectGivenUpMidwayLeavesNoReaderConnectedInTheTerminal() = runBlocking {
        // Cancelled as the 45 s timeout cancels it, once discovery has found the reader.
        val search = launch(Dispatchers.Default) { connect() }
        // Cancelling once the state is Connecting hits the connect after discovery but before it
        // completes.
        withTimeout(5_000) { while (TerminalManager.state.value !is TerminalState.Connecting) delay(1) }
        search.cancel()
        search.join()
        // The pause lets any connect still in flight settle before the terminal's own status is
        // read. That status must be NOT_CONNECTED, and a new connect must then work.
        delay(1_000)
        assertEquals(ConnectionStatus.NOT_CONNECTED, Terminal.getInstance().connectionStatus)
        connect()
        assertEquals(TerminalState.Connected("STRM-SIM-0001", 87), TerminalManager.state.value)
    }

    @Test
    fun collectAndConfirmChargesTheCardFailsADeclineAndStopsOnCancel() = runBlocking {
        connect()
        var collected = false
        // The returned intent's id, pi_1, is taken from the secret pi_1_secret_a, and onCollected
        // runs during the collection.
        val paid = TerminalManager.collectAndConfirm("pi_1_secret_a", onCollected = { collected = true })
        assertEquals("pi_1", paid.getOrThrow().id)
        assertTrue(collected)
        assertTrue(TerminalManager.state.value is TerminalState.Connected)

        // The property makes the simulated card decline; it is cleared right after the call so
        // later steps run without it.
        System.setProperty("terminal.card", "decline")
        val declined = TerminalManager.collectAndConfirm("pi_2_secret_b").exceptionOrNull() as TerminalException
        System.clearProperty("terminal.card")
        assertEquals(TerminalErrorCode.DECLINED_BY_STRIPE_API, declined.errorCode)
        assertTrue(TerminalManager.state.value is TerminalState.Connected)

        var confirmed = false
        // This collection does not finish within 200 ms, so the timeout cancels it; onConfirmed
        // never runs and the reader stays Connected.
        assertNull(withTimeoutOrNull(200) { TerminalManager.collectAndConfirm("pi_3_secret_c", onConfirmed = { confirmed = true }) })
        assertFalse(confirmed)
        assertTrue(TerminalManager.state.value is TerminalState.Connected)
    }

    @Test
    fun offlineDonationIsForwardedWhenTheNetworkReturnsAndItsReceiptQueued() = runBlocking {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // The network is lost before connecting, so the intent below is created offline.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        val receipts = ReceiptAttachQueue.shared(context).apply { clear() }
        // The ledger's record for off_9 holds the email that the forwarded payment's receipt must
        // carry.
        OfflineReceiptStore.shared(context).record("off_9", 1800, "donor@example.org", "Dana")
        connect()

        val intent = TerminalManager.createOfflinePaymentIntent(1800, "usd", mapOf(OFFLINE_REF_KEY to "off_9")).getOrThrow()
        // An intent made offline has no id until it is forwarded.
        assertNull(intent.id)
        TerminalManager.collectAndConfirm(intent).getOrThrow()
        OfflinePaymentCoordinator.refresh()
        // One pending payment of 1,800 cents, with status offline.
        assertEquals(OfflineQueue(1, 1800, "offline"), OfflinePaymentCoordinator.queue.value)

        val online = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, online) }
        // Forwarding starts by itself once the network returns, so the test only polls the receipt
        // queue.
        withTimeout(5_000) { while (receipts.list().isEmpty()) delay(20) }
        val forwardedId = OfflinePaymentCoordinator.forwardedIdFor("off_9")!!
        val receipt = receipts.list().single()
        // The queued receipt pairs the forwarded intent id, looked up from the offline ref, with
        // the email recorded for off_9.
        assertEquals(forwardedId to "donor@example.org", receipt.paymentIntentId to receipt.email)
        assertEquals(OfflineQueue(0, 0, "online"), OfflinePaymentCoordinator.queue.value)
    }
}
