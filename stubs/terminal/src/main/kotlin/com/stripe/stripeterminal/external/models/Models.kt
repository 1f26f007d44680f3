/*
 * Stand-in for the payment terminal SDK (see Terminal): the models, configurations and exceptions that the app
 * builds or reads, with only the fields it uses.
 */
package com.stripe.stripeterminal.external.models

/** A card reader; [batteryLevel] is a fraction (0.87 for 87 %), null when the reader has no battery of its own. */
class Reader(val serialNumber: String?, val batteryLevel: Float?)

/**
 * A payment intent. [id] is null for one created offline until it has been forwarded. Amount and currency are
 * known only for intents created here (a retrieved one is held by the payment service); [card] is the card
 * presented at collect.
 */
class PaymentIntent internal constructor(
    val id: String?,
    val metadata: Map<String, String>?,
    internal val amount: Long = 0,
    internal val currency: String = "",
    internal val card: String? = null,
) {
    internal fun copy(id: String? = this.id, card: String? = this.card) = PaymentIntent(id, metadata, amount, currency, card)
}

class SetupIntent

class PaymentIntentParameters private constructor(
    internal val amount: Long,
    internal val currency: String,
    internal val metadata: Map<String, String>,
) {
    class Builder {
        private var amount = 0L
        private var currency = "usd"
        private var metadata = emptyMap<String, String>()
        fun setAmount(amount: Long) = apply { this.amount = amount }
        fun setCurrency(currency: String) = apply { this.currency = currency }
        fun setCaptureMethod(@Suppress("UNUSED_PARAMETER") method: CaptureMethod) = this
        fun setMetadata(metadata: Map<String, String>) = apply { this.metadata = metadata }
        fun build() = PaymentIntentParameters(amount, currency, metadata)
    }
}

class CollectConfiguration private constructor() {
    class Builder {
        fun setAllowRedisplay(@Suppress("UNUSED_PARAMETER") allowRedisplay: AllowRedisplay) = this
        fun build() = CollectConfiguration()
    }
}

class CreateConfiguration(val offlineBehavior: OfflineBehavior)

sealed class DiscoveryConfiguration {
    class BluetoothDiscoveryConfiguration(val timeout: Int = 0, val isSimulated: Boolean = false) : DiscoveryConfiguration()
    class TapToPayDiscoveryConfiguration(val isSimulated: Boolean = false) : DiscoveryConfiguration()
}

sealed class ConnectionConfiguration(val locationId: String) {
    class BluetoothConnectionConfiguration(
        locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        val listener: com.stripe.stripeterminal.external.callable.MobileReaderListener,
    ) : ConnectionConfiguration(locationId)

    class TapToPayConnectionConfiguration(
        locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        val listener: com.stripe.stripeterminal.external.callable.TapToPayReaderListener,
    ) : ConnectionConfiguration(locationId)
}

class OfflineStatus(val sdk: OfflineStatusDetails)

class OfflineStatusDetails(
    val offlinePaymentsCount: Int,
    val offlinePaymentAmountsByCurrency: Map<String, Long>,
    val networkStatus: NetworkStatus,
)

enum class NetworkStatus { UNKNOWN, ONLINE, OFFLINE }
enum class ConnectionStatus { NOT_CONNECTED, CONNECTING, CONNECTED }
enum class PaymentStatus { NOT_READY, READY, WAITING_FOR_INPUT }
/** Why a reader dropped on its own; the stand-in's readers never do. */
enum class DisconnectReason
enum class OfflineBehavior { FORCE_OFFLINE }
enum class CaptureMethod { Automatic }
enum class AllowRedisplay { ALWAYS }

enum class TerminalErrorCode {
    CANCELED,
    CANCEL_FAILED,
    NOT_CONNECTED_TO_READER,
    CONNECTION_TOKEN_PROVIDER_ERROR,
    INVALID_REQUIRED_PARAMETER,
    INVALID_CLIENT_SECRET,
    DECLINED_BY_STRIPE_API,
}

/** The payment service's side of an error, such as a decline. */
class ApiError(val message: String)

class TerminalException(
    val errorCode: TerminalErrorCode,
    val errorMessage: String,
    val apiError: ApiError? = null,
    cause: Throwable? = null,
) : Exception(errorMessage, cause)

class ConnectionTokenException(message: String, cause: Throwable? = null) : Exception(message, cause)

class RoutingPriority

class PaymentMethodType(val typeName: String)

/**
 * A payment's next action: its [type], the [nonCardPaymentMethodTypeAndImageUrl] that the service gives for a
 * non-card payment method, and the [display_details] (such as a QR code's image URLs) keyed by method type.
 */
@kotlinx.serialization.Serializable
class NextAction(
    val type: String,
    val nonCardPaymentMethodTypeAndImageUrl: String? = null,
    val display_details: Map<String, Map<String, String>> = emptyMap(),
)
