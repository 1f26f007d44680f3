/* Stand-in for the payment SDK's logging models: how an upload ended, and the listener of the logger's failures. */
package com.stripe.loggingmodels

sealed class Outcome {
    object Ok : Outcome()
    data class RpcError(val message: String) : Outcome()

    sealed class RpcTransportError : Outcome() {
        object NetworkUnavailable : RpcTransportError()
    }
}

interface LoggerExceptionListener
