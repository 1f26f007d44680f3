/*
 * Sets up Stripe Terminal once per process at app start, passing it the token provider, the
 * terminal event listener and the offline coordinator, then asks the coordinator to refresh.
 */
package com.prinonia.kiosk

import android.app.Application
import com.prinonia.kiosk.stripe.OfflinePaymentCoordinator
import com.prinonia.kiosk.stripe.StripeTokenProvider
import com.prinonia.kiosk.stripe.TerminalManager
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.stripe.stripeterminal.log.LogLevel

/**
 * Process-wide setup for Stripe Terminal and the offline coordinator.
 */
class KioskApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        TerminalApplicationDelegate.onCreate(this)
        OfflinePaymentCoordinator.attach(this)

        // This check keeps initTerminal from running a second time when Terminal is already
        // initialized in this process.
        if (!Terminal.isInitialized()) {
            Terminal.initTerminal(
                applicationContext,
                LogLevel.ERROR,
                StripeTokenProvider(),
                TerminalManager.EventListener,
                OfflinePaymentCoordinator,
            )
        }

        // Runs on every onCreate, whether or not the terminal was initialized just now.
        OfflinePaymentCoordinator.refresh()
    }
}
