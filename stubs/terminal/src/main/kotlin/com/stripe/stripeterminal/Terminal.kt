/*
 * Stand-in for the payment terminal SDK (com.stripe.stripeterminal), whose card readers and payment service
 * cannot be had here. Written from the app's calls, with only the members it uses: it simulates the readers
 * (two Bluetooth readers, or the tablet itself for Tap to Pay), asks the app's ConnectionTokenProvider for a
 * token on each connect, creates intents offline, collects the card that the system property terminal.card
 * names ("decline" is a declining card; any other card or none is approved), and keeps confirmed offline
 * intents until the tablet's network is up, then forwards them: the backend stand-in (at the app's kiosk.api.url)
 * records each for the org whose connection token the reader was connected with, and gives it its id, or refuses it.
 * Callbacks come on the stand-in's own thread, as the SDK's come off the main thread.
 */
package com.stripe.stripeterminal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ApiError
import com.stripe.stripeterminal.external.models.CollectConfiguration
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.NetworkStatus
import com.stripe.stripeterminal.external.models.OfflineStatus
import com.stripe.stripeterminal.external.models.OfflineStatusDetails
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.PaymentStatus
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class Terminal private constructor(
    private val tokenProvider: ConnectionTokenProvider,
    private val listener: TerminalListener,
    private val offlineListener: OfflineListener,
) {
    companion object {
        /** Time a reader scan takes, and time the donor takes to present a card. */
        private const val SCAN_MS = 200L
        private const val PRESENT_CARD_MS = 500L

        private val bluetoothReaders = listOf(Reader("STRM-SIM-0001", 0.87f), Reader("STRM-SIM-0002", 0.42f))

        @Volatile private var instance: Terminal? = null
        @Volatile private var networkStatus = NetworkStatus.UNKNOWN

        @JvmStatic
        fun initTerminal(
            context: Context,
            logLevel: LogLevel,
            tokenProvider: ConnectionTokenProvider,
            listener: TerminalListener,
            offlineListener: OfflineListener,
        ) {
            check(instance == null) { "Terminal is already initialized" }
            instance = Terminal(tokenProvider, listener, offlineListener)
        }

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun getInstance(): Terminal = instance ?: throw IllegalStateException("initTerminal has not been called")

        /** Follows the tablet's default network, as TerminalApplicationDelegate asks at application start. */
        internal fun watchNetwork(context: Context) {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            setOnline(connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                    setOnline(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))

                override fun onLost(network: Network) = setOnline(false)
            })
        }

        private fun setOnline(online: Boolean) {
            networkStatus = if (online) NetworkStatus.ONLINE else NetworkStatus.OFFLINE
            instance?.forwardStored()
        }
    }

    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "terminal").apply { isDaemon = true } }

    @Volatile var connectionStatus = ConnectionStatus.NOT_CONNECTED
        private set

    /** The token of the last connect: the org that offline intents are forwarded for. */
    @Volatile private var connectionToken: String? = null

    /** Confirmed offline intents waiting for the network. */
    private val stored = mutableListOf<PaymentIntent>()

    val offlineStatus: OfflineStatus
        get() = synchronized(stored) {
            OfflineStatus(OfflineStatusDetails(stored.size,
                stored.groupBy { it.currency }.mapValues { (_, intents) -> intents.sumOf { it.amount } }, networkStatus))
        }

    /** An operation that ends once: by finishing, or by a cancel that comes first. */
    private class Operation(private val onCancelled: () -> Unit) : Cancelable {
        private val ended = AtomicBoolean(false)

        fun end() = ended.compareAndSet(false, true)

        override fun cancel(callback: Callback) {
            if (end()) {
                callback.onSuccess()
                onCancelled()
            } else {
                callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already ended"))
            }
        }
    }

    private fun canceled(what: String) = TerminalException(TerminalErrorCode.CANCELED, "$what was canceled")

    private fun notConnected() = TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")

    private fun setConnection(status: ConnectionStatus) {
        connectionStatus = status
        listener.onConnectionStatusChange(status)
    }

    /** Reports the readers in range after a scan, then ends the discovery, unless it was canceled first. */
    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
        val discovery = Operation { callback.onFailure(canceled("Discovery")) }
        val readers = when (config) {
            is DiscoveryConfiguration.BluetoothDiscoveryConfiguration -> bluetoothReaders
            is DiscoveryConfiguration.TapToPayDiscoveryConfiguration -> listOf(Reader(Build.MODEL, null))
        }
        worker.schedule({
            discoveryListener.onUpdateDiscoveredReaders(readers)
            if (discovery.end()) callback.onSuccess()
        }, SCAN_MS, TimeUnit.MILLISECONDS)
        return discovery
    }

    fun connectReader(reader: Reader, config: ConnectionConfiguration, callback: ReaderCallback) {
        if (config.locationId.isBlank()) {
            return callback.onFailure(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A location id is required"))
        }
        worker.execute { setConnection(ConnectionStatus.CONNECTING) }
        tokenProvider.fetchConnectionToken(object : ConnectionTokenCallback {
            override fun onSuccess(token: String) = worker.execute {
                connectionToken = token
                setConnection(ConnectionStatus.CONNECTED)
                listener.onPaymentStatusChange(PaymentStatus.READY)
                callback.onSuccess(reader)
            }

            override fun onFailure(e: ConnectionTokenException) = worker.execute {
                setConnection(ConnectionStatus.NOT_CONNECTED)
                callback.onFailure(TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message ?: "No connection token", cause = e))
            }
        })
    }

    fun disconnectReader(callback: Callback) = worker.execute {
        if (connectionStatus != ConnectionStatus.CONNECTED) return@execute callback.onFailure(notConnected())
        setConnection(ConnectionStatus.NOT_CONNECTED)
        listener.onPaymentStatusChange(PaymentStatus.NOT_READY)
        callback.onSuccess()
    }

    /** Creates the intent on the tablet, without an id; it is stored once confirmed. */
    fun createPaymentIntent(params: PaymentIntentParameters, callback: PaymentIntentCallback, config: CreateConfiguration) =
        worker.execute {
            if (connectionStatus != ConnectionStatus.CONNECTED) return@execute callback.onFailure(notConnected())
            callback.onSuccess(PaymentIntent(null, params.metadata, params.amount, params.currency.lowercase()))
        }

    /** The intent that the client secret ("<id>_secret_<key>") belongs to. */
    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) = worker.execute {
        val id = clientSecret.substringBefore("_secret_", "")
        if (id.isEmpty()) callback.onFailure(TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "Not a client secret"))
        else callback.onSuccess(PaymentIntent(id, emptyMap()))
    }

    /** Waits for the donor to present the card, which the collected intent then carries. */
    fun collectPaymentMethod(intent: PaymentIntent, callback: PaymentIntentCallback, config: CollectConfiguration): Cancelable {
        val collect = Operation { callback.onFailure(canceled("Collecting the payment method")) }
        worker.execute {
            if (connectionStatus != ConnectionStatus.CONNECTED) {
                if (collect.end()) callback.onFailure(notConnected())
                return@execute
            }
            listener.onPaymentStatusChange(PaymentStatus.WAITING_FOR_INPUT)
            worker.schedule({
                if (collect.end()) callback.onSuccess(intent.copy(card = System.getProperty("terminal.card", "approve")))
                listener.onPaymentStatusChange(PaymentStatus.READY)
            }, PRESENT_CARD_MS, TimeUnit.MILLISECONDS)
        }
        return collect
    }

    /** Charges the collected card; an offline intent is stored and forwarded when the network is up. */
    fun confirmPaymentIntent(intent: PaymentIntent, callback: PaymentIntentCallback) = worker.execute {
        when (intent.card) {
            null -> callback.onFailure(TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "No payment method collected"))
            "decline" -> callback.onFailure(TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API, "Your card was declined.",
                ApiError("Your card was declined.")))
            else -> {
                if (intent.id == null) synchronized(stored) { stored.add(intent) }
                callback.onSuccess(intent)
                if (intent.id == null) forwardStored()
            }
        }
    }

    /**
     * Forwards the stored intents while the network is up, each under the id the service gives it; one the service
     * refuses is reported with the refusal. One it cannot reach stays stored, for the next time the network comes up.
     */
    private fun forwardStored() = worker.execute {
        while (networkStatus == NetworkStatus.ONLINE) {
            val next = synchronized(stored) { stored.removeFirstOrNull() } ?: break
            try {
                forward(next)
            } catch (e: IOException) {
                synchronized(stored) { stored.add(0, next) }
                break
            }
        }
        offlineListener.onOfflineStatusChange(offlineStatus)
    }

    /** Has the backend stand-in record [intent] for the connected org, and reports it forwarded or refused. */
    private fun forward(intent: PaymentIntent) {
        val body = JSONObject().put("connection_token", connectionToken).put("amount", intent.amount)
            .put("currency", intent.currency).put("metadata", JSONObject(intent.metadata.orEmpty()))
        val http = URL(System.getProperty("kiosk.api.url") + "/stub/forward-intent").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(body.toString().toByteArray()) }
        if (http.responseCode != HttpURLConnection.HTTP_OK) {
            val refusal = http.errorStream.use { it.readBytes().decodeToString() }
            return offlineListener.onPaymentIntentForwarded(intent, TerminalException(TerminalErrorCode.DECLINED_BY_STRIPE_API,
                "The payment service refused the payment", ApiError(refusal)))
        }
        val id = http.inputStream.use { JSONObject(it.readBytes().decodeToString()).getString("payment_intent_id") }
        offlineListener.onPaymentIntentForwarded(intent.copy(id = id), null)
    }
}
