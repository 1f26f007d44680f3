package com.prinonia.kiosk.state

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.prinonia.kiosk.api.ApiClient
import com.prinonia.kiosk.data.OfflineReceiptStore
import com.prinonia.kiosk.data.ReceiptAttachQueue
import com.prinonia.kiosk.data.SettingsCache
import com.prinonia.kiosk.state.KioskViewModel.LicenseActivationResult
import com.prinonia.kiosk.stripe.TerminalState
import com.prinonia.stubs.backend.BackendServer
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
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
    val vm = KioskViewModel(app).also { runningViewModels += it }
    awaitMain { ApiClient.shared.deviceId.isNotEmpty() && (!cached || vm.settingsRestoredFromCache) }
    return vm
}

/** Registers a compose rule's host activity, which the app's manifest does not declare; it runs before that rule. */
fun hostActivityRule(): TestRule = object : ExternalResource() {
    override fun before() {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** The view models that the running test started; [finishViewModels] ends their work. */
val runningViewModels = mutableListOf<KioskViewModel>()

/** Ends the running view models' work before the test's looper is dropped with what waits in it: a coroutine left
 *  waiting for the main thread would keep a receipt store's lock, or a DataStore write (whose change runs in the
 *  caller's context), taken for the tests after it. */
fun finishViewModels() {
    runningViewModels.forEach { it.viewModelScope.cancel() }
    awaitMain {
        runningViewModels.all { it.viewModelScope.coroutineContext.job.isCompleted } && runBlocking(Dispatchers.IO) {
            withTimeoutOrNull(100) { ReceiptAttachQueue.shared(app).list(); OfflineReceiptStore.shared(app).pendingTotalCents() } != null
        }
    }
    runningViewModels.clear()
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
