/*
 * A terminal callback whose success and failure handlers are empty, so every outcome, errors
 * included, is discarded.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.TerminalException

internal class IgnoreCancelCallback : Callback {
    override fun onSuccess() {
    }

    override fun onFailure(e: TerminalException) {
    }
}
