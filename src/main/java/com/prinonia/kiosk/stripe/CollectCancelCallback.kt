/*
 * Callback used when cancelling a collection; both outcomes are discarded, so neither a successful
 * cancel nor an error has any effect.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

internal class CollectCancelCallback : Callback {
    override fun onSuccess() { /* ignore */ }
    override fun onFailure(e: TerminalException) { /* ignore errors */ }
}
