package com.prinonia.kiosk.api

import android.os.Build
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Singleton HTTP client for the backend API.
 */
class ApiClient {

    /** Reader battery level — sent as `X-Pushko-Battery` when known. */
    @Volatile var readerBattery: Int? = null

    /** Active license — sent as `X-Pushko-License`. Blank before activation. */
    @Volatile var licenseKey: String = ""

    /** Per-install device id — sent as `X-Pushko-Device-Id` when not blank. */
    @Volatile var deviceId: String = ""

    /** Last known reader connection state — sent as `X-Pushko-Reader`. */
    @Volatile var readerStatus: String = "unknown"

    /** Single Ktor client instance — safe to reuse across coroutines. */
    private val client = HttpClient(OkHttp) {
        // Non-2xx responses throw, so calls that discard the body (warmup, cancel) still surface
        // server failures to the caller.
        expectSuccess = true

        install(ContentNegotiation) {
            json(Json {
                // Extra fields from the server are skipped instead of failing the whole decode.
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }

        install(Logging) {
            // Kept at NONE because higher levels write request headers, including the license key,
            // to logcat.
            level = LogLevel.NONE
            logger = object : io.ktor.client.plugins.logging.Logger {
                override fun log(message: String) {
                    android.util.Log.d("ApiClient", message)
                }
            }
        }

        // Ktor runs this block for every request, so the volatile fields above are read fresh each
        // call and updates apply to the next request.
        defaultRequest {
            url {
                takeFrom(System.getProperty("kiosk.api.url", "https://api.donation-kiosk.example"))
                // Forces HTTPS even if the base URL string is changed.
                protocol = io.ktor.http.URLProtocol.HTTPS
            }
            // Sent even when blank, before activation.
            headers.append("X-Pushko-License", licenseKey)
            headers.append("X-Pushko-App-Version", "1.0.11")
            headers.append("X-Pushko-App-Code", "12")
            headers.append("X-Pushko-Android", Build.VERSION.RELEASE ?: "")
            headers.append("X-Pushko-Model", Build.MODEL ?: "")
            headers.append("X-Pushko-Reader", readerStatus)
            // Blank id and null battery omit their headers entirely.
            if (deviceId.isNotBlank()) {
                headers.append("X-Pushko-Device-Id", deviceId)
            }
            readerBattery?.let { headers.append("X-Pushko-Battery", it.toString()) }
        }
    }

    /**
     * GET /api/settings — kiosk settings.
     */
    suspend fun fetchKioskSettings(): KioskSettingsResponse =
        client.get("/api/settings").body()

    /**
     * GET /api/warmup
     * When [wakeDatabase] is false, hits `/api/warmup?light=1` instead.
     */
    suspend fun warmup(wakeDatabase: Boolean = true) {
        // The response is discarded; only success or failure matters.
        val path = if (wakeDatabase) "/api/warmup" else "/api/warmup?light=1"
        client.get(path)
    }

    /**
     * POST /api/create-payment-intent
     * @param request  The typed request body.
     * @param idempotencyKey  Sent as `Idempotency-Key`; defaults to a random UUID.
     * @return         The created PaymentIntent response.
     */
    suspend fun createPaymentIntent(
        request: CreatePaymentIntentRequest,
        idempotencyKey: String = java.util.UUID.randomUUID().toString()
    ): CreatePaymentIntentResponse {
        return client.post("/api/create-payment-intent") {
            contentType(ContentType.Application.Json)
            // The default makes every call distinct, so a retry of the same donation must pass the
            // key from the first attempt.
            headers { append("Idempotency-Key", idempotencyKey) }
            setBody(request)
        }.body()
    }

    /**
     * POST /api/connection-token — fetches a reader connection token.
     */
    suspend fun fetchConnectionToken(): ConnectionTokenResponse =
        client.post("/api/connection-token") {}.body()

    /**
     * POST /api/attach-receipt
     * Attaches receipt data to an existing PaymentIntent.
     */
    suspend fun attachReceipt(request: AttachReceiptRequest): AttachReceiptResponse =
        client.post("/api/attach-receipt") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()

    /**
     * POST /api/cancel-payment-intent
     * Cancels the given PaymentIntent.
     */
    suspend fun cancelPaymentIntent(paymentIntentId: String) {
        client.post("/api/cancel-payment-intent") {
            contentType(ContentType.Application.Json)
            setBody(CancelPaymentIntentRequest(paymentIntentId))
        }
    }

    /**
     * POST /api/kiosk-shabbat-toggle
     * Toggles Shabbat blocking for this kiosk.
     * @param enabled  Whether blocking is turned on.
     */
    suspend fun toggleShabbatBlock(enabled: Boolean): ShabbatToggleResponse =
        client.post("/api/kiosk-shabbat-toggle") {
            contentType(ContentType.Application.Json)
            setBody(ShabbatToggleRequest(enabled))
        }.body()

    companion object {
        /** Application-scoped singleton */
        val shared: ApiClient by lazy { ApiClient() }
    }

    /**
     * shared keeps returning this instance, so closing it leaves later calls through shared on a
     * closed client.
     */
    fun close() {
        client.close()
    }
}
