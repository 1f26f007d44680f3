/* Stand-in for the payment SDK's RPC client response: the reply, or the error that came instead. */
package com.stripe.jvmcore.crpcclient

import com.stripe.loggingmodels.Outcome

sealed class CrpcResponse<out T> {
    data class Success<T>(val response: T) : CrpcResponse<T>()
    data class Error(val message: String) : CrpcResponse<Nothing>()

    companion object {
        fun toOutcome(response: CrpcResponse<*>): Outcome = when (response) {
            is Success -> Outcome.Ok
            is Error -> Outcome.RpcError(response.message)
        }
    }
}
