/*
 * Cancellation handler that cancels the given operation, if there is one, and ignores how that
 * cancel ends.
 */
package com.prinonia.kiosk.stripe

import com.stripe.stripeterminal.external.callable.Cancelable

internal class CancelOnCancellation(private val cancelable: Cancelable?) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        cancelable?.cancel(CollectCancelCallback())
    }
}
