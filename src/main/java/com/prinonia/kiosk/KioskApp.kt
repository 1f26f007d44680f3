package com.prinonia.kiosk

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.prinonia.kiosk.api.Cadence
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.ui.screens.AmountScreen
import com.prinonia.kiosk.ui.screens.DeclineScreen
import com.prinonia.kiosk.ui.screens.ServicePanel
import com.prinonia.kiosk.ui.screens.ShabbatLockedScreen
import com.prinonia.kiosk.ui.screens.ThanksScreen
import kotlinx.coroutines.delay

/** The Service Panel closes itself after 5 minutes without a touch. */
private const val SERVICE_PANEL_TIMEOUT_MS = 5 * 60_000L

@Composable
fun KioskApp(viewModel: KioskViewModel, readerPermissionsGranted: Boolean) {
  val navController = rememberNavController()
  val context = LocalContext.current

  LaunchedEffect(Unit) { viewModel.loadSettings() }

  // Connect the reader whenever permissions are granted and a location is
  // set; reconnect if the location changes.
  val locationId = viewModel.settings.stripeLocationId
  LaunchedEffect(readerPermissionsGranted, locationId) {
    if (readerPermissionsGranted && locationId.isNotBlank()) {
      viewModel.connectReader()
    }
  }

  // Enter lock task mode whenever kiosk protection is enabled.
  val kioskEnabledForLockTask = viewModel.kioskLockEnabled
  LaunchedEffect(kioskEnabledForLockTask) {
    if (viewModel.kioskLockEnabled) {
      (context as? MainActivity)?.let { KioskLockManager.enterKioskLock(it) }
    }
  }

  var lastActivityMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
  var serviceOpen by remember { mutableStateOf(false) }
  val idleTimeoutSeconds = viewModel.settings.idleTimeoutSeconds

  LaunchedEffect(serviceOpen, lastActivityMs) {
    if (!serviceOpen) return@LaunchedEffect
    delay(SERVICE_PANEL_TIMEOUT_MS)
    serviceOpen = false
  }

  // After the idle timeout without a touch, go back to the amount screen and
  // clear any entered data; settings are reloaded either way.
  LaunchedEffect(lastActivityMs, idleTimeoutSeconds, serviceOpen) {
    if (serviceOpen) return@LaunchedEffect
    delay(idleTimeoutSeconds.coerceAtLeast(10) * 1000L)
    val onAmount = navController.currentDestination?.route == "amount"
    val hasInput =
      viewModel.amountCents != null ||
        viewModel.email.isNotEmpty() ||
        viewModel.name.isNotEmpty() ||
        viewModel.cadence != Cadence.OneTime
    if (!onAmount || hasInput) {
      viewModel.reset()
      navController.navigate("amount") { popUpTo("amount") { inclusive = true } }
    }
    viewModel.loadSettings()
  }

  // Every touch anywhere resets the idle clock; the Initial pass sees events
  // before any child consumes them, and they are not consumed here.
  Box(
    modifier =
      Modifier.fillMaxSize().pointerInput(Unit) {
        awaitPointerEventScope {
          while (true) {
            awaitPointerEvent(PointerEventPass.Initial)
            lastActivityMs = System.currentTimeMillis()
            viewModel.warmBackend()
          }
        }
      }
  ) {
    NavHost(navController = navController, startDestination = "amount") {
      composable("amount") {
        AmountScreen(
          viewModel = viewModel,
          onPaid = { navController.navigate("thanks") { popUpTo("amount") { inclusive = false } } },
          onDeclined = { navController.navigate("decline") { popUpTo("amount") { inclusive = false } } },
        )
      }
      composable("thanks") {
        ThanksScreen(
          viewModel = viewModel,
          onResetToHome = {
            viewModel.reset()
            navController.navigate("amount") { popUpTo("amount") { inclusive = true } }
          },
        )
      }
      composable("decline") {
        DeclineScreen(
          onReset = {
            navController.navigate("amount") { popUpTo("amount") { inclusive = true } }
          },
          idleTimeoutMillis = viewModel.settings.idleTimeoutSeconds.coerceAtLeast(10) * 1000L,
        )
      }
    }

    // Shabbat lock overlay above the navigation content.
    if (viewModel.isShabbatLocked) {
      ShabbatLockedScreen(
        settings = viewModel.settings,
        greeting = viewModel.shabbatGreeting,
        modifier = Modifier.fillMaxSize(),
      )
    }

    // Service Panel hotspot: holding the top-right corner for 3 seconds opens
    // the panel.
    var hotspotPressing by remember { mutableStateOf(false) }
    LaunchedEffect(hotspotPressing) {
      if (hotspotPressing) {
        delay(3000L)
        serviceOpen = true  // held through the entire threshold window -> open
      }
    }
    if (!serviceOpen) {
      Box(
        modifier =
          Modifier
            .size(80.dp)
            .align(Alignment.TopEnd)
            .pointerInput(Unit) {
              awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                hotspotPressing = true
                try {
                  // Wait until every pointer of this touch is released.
                  var event = awaitPointerEvent()
                  while (event.changes.any { it.pressed }) {
                    event = awaitPointerEvent()
                  }
                } finally {
                  hotspotPressing = false
                }
              }
            },
      )
    }

    if (serviceOpen) {
      ServicePanel(
        viewModel = viewModel,
        onDismiss = { serviceOpen = false },
        onExitKiosk = {
          viewModel.updateKioskLockEnabled(false)  // next launch won't re-pin
          (context as? MainActivity)?.let { KioskLockManager.exitKioskLock(it) }
          serviceOpen = false
        },
        onKioskLockChange = { enabled ->
          viewModel.updateKioskLockEnabled(enabled)
          (context as? MainActivity)?.let {
            if (enabled) KioskLockManager.enterKioskLock(it) else KioskLockManager.exitKioskLock(it)
          }
        },
        onUnregister = {
          // Disable kiosk protection and release device ownership.
          viewModel.updateKioskLockEnabled(false)  // next launch won't re-pin
          (context as? MainActivity)?.let { KioskLockManager.releaseDeviceOwner(it) }
        },
        modifier = Modifier.fillMaxSize(),
      )
    }
  }
}
