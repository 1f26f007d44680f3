/*
 * Callback used when cancelling reader discovery; it ignores both success and failure, so cancel
 * results have no effect.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

internal class DiscoveryCancelCallback : Callback {
    override fun onSuccess() { /* ignore */
    }
    override fun onFailure(e: TerminalException) { /* ignore */
    }
}
