/* Stand-in for the payment SDK's mapping of an RPC response to a dispatcher result. */
package com.stripe.jvmcore.clientlogger

import com.stripe.jvmcore.batchdispatcher.Dispatcher
import com.stripe.jvmcore.crpcclient.CrpcResponse

fun CrpcResponse<*>.toResult(): Dispatcher.Result = when (this) {
    is CrpcResponse.Success -> Dispatcher.Result.Success
    is CrpcResponse.Error -> Dispatcher.Result.Retry(Dispatcher.Result.RetryReason.RPC_ERROR)
}
