/* Stand-in for the payment terminal SDK (see Terminal): lets the Terminal follow the application from its start. */
package com.stripe.stripeterminal

import android.app.Application

object TerminalApplicationDelegate {
    @JvmStatic
    fun onCreate(application: Application) = Terminal.watchNetwork(application)
}
