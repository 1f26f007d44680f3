package com.prinonia.kiosk.state

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.state.KioskViewModel.LicenseActivationResult
import com.prinonia.kiosk.stripe.TerminalState
import com.prinonia.stubs.backend.BackendServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/* Steps shared by the tests that run the view model against the stand-ins. */

private val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main thread's queue, moving its clock on by [step], until [done]. */
fun awaitMain(step: Duration = Duration.ZERO, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(5)
    }
}

fun setOnline(online: Boolean) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork!!
    val internet = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    shadowOf(connectivity).networkCallbacks.forEach {
        if (online) it.onCapabilitiesChanged(network, internet) else it.onLost(network)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A view model as the app makes it, once its start-up work has set the device id and restored the cached
 *  settings, which would otherwise overwrite settings that the test fetches. */
suspend fun startedViewModel(backend: BackendServer): KioskViewModel {
    System.setProperty("kiosk.api.url", backend.url())
    ApiClient.shared.deviceId = ""
    val cached = SettingsCache(app).load() != null
    val vm = KioskViewModel(app)
    awaitMain { ApiClient.shared.deviceId.isNotEmpty() && (!cached || vm.settingsRestoredFromCache) }
    return vm
}

suspend fun activatedWithReader(backend: BackendServer): KioskViewModel {
    val vm = startedViewModel(backend)
    assertEquals(LicenseActivationResult.Success, vm.tryActivateLicense("DEMO-ORG-2024"))
    setOnline(true)
    vm.connectReader()
    awaitMain { vm.terminalState.value is TerminalState.Connected }
    return vm
}

suspend fun pay(vm: KioskViewModel, cents: Int = 1800): Result<Unit> {
    vm.selectAmount(cents)
    return vm.startPayment().mapCatching { vm.collectAndConfirmCurrentPayment().getOrThrow() }
}
