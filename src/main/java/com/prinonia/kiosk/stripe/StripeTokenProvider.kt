/*
 * Supplies Stripe Terminal with connection tokens by fetching them from the backend through
 * ApiClient on a background coroutine, then passing either the secret or a wrapped error to the
 * SDK callback.
 */
package com.prinonia.kiosk.stripe

import com.prinonia.kiosk.api.ApiClient
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StripeTokenProvider(
    private val apiClient: ApiClient = ApiClient.shared
) : ConnectionTokenProvider {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later token
     * requests can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        // Returns at once; the callback runs later on an IO thread, not on the caller's thread.
        scope.launch {
            try {
                val response = apiClient.fetchConnectionToken()
                callback.onSuccess(response.secret)
            } catch (e: Throwable) {
                // Catch Throwable so any failure reaches the callback as a ConnectionTokenException.
                callback.onFailure(
                    ConnectionTokenException(
                        "Failed to fetch connection token from backend: ${e::class.simpleName}: ${e.message}",
                        e
                    )
                )
            }
        }
    }
}
