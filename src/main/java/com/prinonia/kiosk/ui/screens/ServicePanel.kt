/*
 * Draws a staff panel over the kiosk and moves it through three stages held in local state: PIN
 * entry, an optional forced PIN change, then the settings pane. PinEntry reports whether the
 * stored PIN is still the default, which decides whether the forced change comes before Settings.
 * The settings pane reads reader, network and offline-queue state from the view model's flows.
 * Every action goes to the view model or to the caller's callbacks. Wrong PINs are counted by
 * PinThrottle, whose remaining lock time the entry stage polls. The small composables at the end
 * give the panel its shared buttons, fields and rows.
 */
package com.prinonia.kiosk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinonia.kiosk.KioskLockManager
import com.prinonia.kiosk.data.KioskPinStore
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.state.UpdateDownloadState
import com.prinonia.kiosk.stripe.TerminalState
import com.prinonia.kiosk.ui.theme.LocalKioskColors
import com.prinonia.kiosk.ui.theme.cream
import com.prinonia.kiosk.ui.theme.display
import com.prinonia.kiosk.ui.theme.ink
import com.prinonia.kiosk.ui.theme.muted
import com.prinonia.kiosk.ui.theme.white
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This colour is shared by every error, lock and failure message in the panel.
 */
private val errorRed = Color(0xFFB91C1C)

/**
 * The staff panel over the kiosk: the service PIN first (a default PIN must be changed), then the
 * reader, network and settings status, quick actions and the kiosk's switches. It swallows touches
 * meant for the screen below.
 */
@Composable
fun ServicePanel(
  viewModel: KioskViewModel,
  onDismiss: () -> Unit,
  onExitKiosk: () -> Unit,
  onKioskLockChange: (Boolean) -> Unit,
  onUnregister: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Remembered state survives recomposition but starts again at PinEntry whenever the panel enters
  // composition anew. Each fresh opening therefore asks for the PIN.
  var stage by remember { mutableStateOf(Stage.PinEntry) }
  // The empty tap detector consumes taps on the dimmed backdrop, so they never reach the kiosk
  // screen below. The Unit key keeps the handler from restarting.
  Box(
    modifier = modifier.background(ink.copy(alpha = 0.6f)).pointerInput(Unit) { detectTapGestures {} },
    contentAlignment = Alignment.Center,
  ) {
    // Modifier order matters here. The first padding is the margin outside the white card, the
    // second is the card's inner padding, and the scroll applies last so content scrolls inside
    // the card.
    Column(
      modifier =
        Modifier.widthIn(max = 720.dp)
          .padding(24.dp)
          .background(white, RoundedCornerShape(24.dp))
          .padding(32.dp)
          .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Service panel", color = ink, fontSize = 26.sp, fontFamily = display, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("Close") }
      }
      // Stage transitions go PinEntry → ForcePinChange when the PIN is still the default,
      // otherwise PinEntry → Settings. A saved forced change also leads to Settings.
      when (stage) {
        Stage.PinEntry ->
          PinEntry(viewModel) { mustChange -> stage = if (mustChange) Stage.ForcePinChange else Stage.Settings }
        Stage.ForcePinChange -> {
          Text("This tablet still uses the default PIN. Choose a new one to continue.", color = muted, fontSize = 14.sp)
          PinChange(viewModel, forced = true) { stage = Stage.Settings }
        }
        Stage.Settings -> SettingsPane(viewModel, onDismiss, onExitKiosk, onKioskLockChange, onUnregister)
      }
    }
  }
}

@Composable
private fun PinEntry(viewModel: KioskViewModel, onUnlocked: (mustChange: Boolean) -> Unit) {
  val scope = rememberCoroutineScope()
  var pin by remember { mutableStateOf("") }
  var error by remember { mutableStateOf<String?>(null) }
  var checking by remember { mutableStateOf(false) }
  // The lock time is read at start, so a lock still running from an earlier opening shows at once.
  var lockMs by remember { mutableLongStateOf(PinThrottle.lockRemainingMs()) }
  // Counts the lock down once a second while it lasts.
  LaunchedEffect(lockMs > 0) {
    while (lockMs > 0) {
      delay(1_000L)
      lockMs = PinThrottle.lockRemainingMs()
    }
  }

  // Typing clears the last error message.
  PinField("PIN", pin) { pin = it; error = null }
  when {
    // The count rounds up so a running lock never shows 0 s. For example, 4_001 ms shows 5 s,
    // 4_000 ms shows 4 s and 1 ms shows 1 s.
    lockMs > 0 -> Text("Too many wrong PINs. Try again in ${(lockMs + 999) / 1000} s.", color = errorRed, fontSize = 13.sp)
    // The double bang is needed because a delegated var cannot be smart-cast after the null check.
    error != null -> Text(error!!, color = errorRed, fontSize = 13.sp)
  }
  // The button stays disabled while locked, while the field is empty, or while a check is running.
  // The running-check flag prevents a second verification from launching during the first.
  PanelButton("Unlock", enabled = lockMs == 0L && pin.isNotEmpty() && !checking) {
    checking = true
    scope.launch {
      // On success the throttle is reset before asking whether the PIN is the default. That answer
      // chooses the next stage.
      if (viewModel.verifyServicePin(pin)) {
        PinThrottle.reset()
        onUnlocked(viewModel.isServicePinDefault())
      } else {
        // After a failure the lock time is re-read at once, so the countdown text appears without
        // waiting a second. The field is then cleared for the next try.
        PinThrottle.recordFailure()
        lockMs = PinThrottle.lockRemainingMs()
        error = "Wrong PIN."
        pin = ""
      }
      // The checking flag is cleared after either branch, which re-enables the button.
      checking = false
    }
  }
}

/** A new PIN of at least [KioskPinStore.MIN_PIN_LENGTH] characters; a forced change refuses the default. */
@Composable
private fun PinChange(viewModel: KioskViewModel, forced: Boolean, onSaved: () -> Unit) {
  val scope = rememberCoroutineScope()
  var pin by remember { mutableStateOf("") }
  // The status drives both the message under the field and whether Save is enabled.
  var status by remember { mutableStateOf<PinSaveStatus>(PinSaveStatus.Idle) }
  // Editing the PIN drops any previous error or "saved" message.
  PinField("New PIN", pin) { pin = it; status = PinSaveStatus.Idle }
  when (val s = status) {
    PinSaveStatus.Idle -> Unit
    PinSaveStatus.Saving -> Text("Saving…", color = muted, fontSize = 13.sp)
    PinSaveStatus.Saved -> Text("PIN saved.", color = muted, fontSize = 13.sp)
    is PinSaveStatus.Error -> Text(s.message, color = errorRed, fontSize = 13.sp)
  }
  // Save is disabled while saving, so one tap launches at most one write.
  PanelButton("Save PIN", enabled = status != PinSaveStatus.Saving) {
    // Length is checked before the default. A PIN that is both too short and equal to the default
    // reports the length rule. Only a forced change refuses the default PIN.
    status =
      when {
        pin.length < KioskPinStore.MIN_PIN_LENGTH ->
          PinSaveStatus.Error("The PIN needs at least ${KioskPinStore.MIN_PIN_LENGTH} digits.")
        forced && pin == KioskPinStore.DEFAULT_PIN -> PinSaveStatus.Error("Choose a PIN other than the default.")
        else -> PinSaveStatus.Saving
      }
    // Any status other than Saving means validation failed, so nothing is launched.
    if (status != PinSaveStatus.Saving) return@PanelButton
    scope.launch {
      // Any exception from setServicePin becomes an Error status with its message, or with the
      // fallback text when the message is null.
      status =
        runCatching { viewModel.setServicePin(pin) }
          .fold({ PinSaveStatus.Saved }, { PinSaveStatus.Error(it.message ?: "Couldn't save the PIN.") })
      // On success the field is cleared and onSaved runs. In the forced stage that opens Settings.
      // In the settings pane the callback is empty, so "PIN saved." stays shown until the next
      // edit.
      if (status == PinSaveStatus.Saved) {
        pin = ""
        onSaved()
      }
    }
  }
}

@Composable
private fun SettingsPane(
  viewModel: KioskViewModel,
  onDismiss: () -> Unit,
  onExitKiosk: () -> Unit,
  onKioskLockChange: (Boolean) -> Unit,
  onUnregister: () -> Unit,
) {
  val context = LocalContext.current
  // collectAsState makes the pane recompose whenever the reader, network or queue state changes.
  val terminal by viewModel.terminalState.collectAsState()
  val online by viewModel.isOnline.collectAsState()
  val queue by viewModel.offlineQueue.collectAsState()

  // The list is rebuilt on each recomposition, so "Reconnect reader" is highlighted whenever the
  // terminal state is anything other than Connected.
  val actions =
    listOf(
      QuickAction(PanelIcon.Refresh, "Refresh settings", onClick = viewModel::loadSettings),
      QuickAction(
        PanelIcon.Reader,
        "Reconnect reader",
        highlighted = terminal !is TerminalState.Connected,
        onClick = viewModel::connectReader,
      ),
      QuickAction(PanelIcon.ForgetReader, "Forget reader", onClick = viewModel::forgetPairedReader),
      QuickAction(PanelIcon.ClearCache, "Clear cache", onClick = viewModel::clearSettingsCache),
      QuickAction(PanelIcon.Key, "Clear license key", onClick = viewModel::clearLicenseKey),
    )
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Equal weights give the quick actions equal widths in one row.
    actions.forEach { QuickActionButton(it, Modifier.weight(1f)) }
  }

  Section("Status")
  // Each TerminalState maps to a line of text. The battery suffix appears only when batteryPercent
  // is non-null, giving for example "Connected: <serial>, battery 80%".
  Status(
    "Reader",
    when (val t = terminal) {
      TerminalState.Idle -> "Idle"
      TerminalState.Searching -> "Searching…"
      is TerminalState.Connecting -> "Connecting to ${t.readerSerial}…"
      is TerminalState.Connected -> "Connected: ${t.readerSerial}" + (t.batteryPercent?.let { ", battery $it%" } ?: "")
      TerminalState.Processing -> "Processing a payment"
      TerminalState.NoReader -> "No reader found"
      is TerminalState.Error -> "Error: ${t.message}"
    },
  )
  Status("Network", if (online) "Online" else "Offline")
  // The stored cents are converted to Int before formatting. The queue's last error, when present,
  // is appended after a semicolon.
  Status(
    "Offline queue",
    "${queue.storedPayments} payments, ${formatCents(queue.storedCents.toInt())} (${queue.sdkNetworkStatus})" +
      (queue.lastError?.let { "; $it" } ?: ""),
  )
  // The line uses the fetch time if there is one, otherwise the cache restore, otherwise "Not
  // fetched yet". The time is formatted in the device's default locale style.
  Status(
    "Settings",
    viewModel.lastSettingsFetchMs?.let { "Fetched ${DateFormat.getDateTimeInstance().format(Date(it))}" }
      ?: if (viewModel.settingsRestoredFromCache) "Restored from cache" else "Not fetched yet",
  )
  // This row is shown only while a payment error is recorded.
  viewModel.lastPaymentError?.let { Status("Last payment error", it) }

  Section("Kiosk")
  SwitchRow("Kiosk lock", viewModel.kioskLockEnabled, onKioskLockChange)
  // Whether this app is the default home app is checked once when the pane enters composition. It
  // is not re-read on later recompositions.
  val isHome = remember { KioskLockManager.isDefaultHome(context) }
  Status("Home app", if (isHome) "This app is the default home app" else "This app is not the default home app")
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    OutlinedButton(onClick = { KioskLockManager.openHomeAppSettings(context) }) { Text("Home app settings") }
    OutlinedButton(onClick = onExitKiosk) { Text("Exit kiosk") }
    OutlinedButton(onClick = onUnregister) { Text("Unregister") }
  }

  Section("Shabbat")
  SwitchRow("Shabbat block", viewModel.settings.shabbatBlockEnabled, viewModel::setShabbatBlockEnabled)
  // The lock is forced for preview and the panel is dismissed, so the lock screen is actually
  // visible.
  OutlinedButton(
    onClick = {
      viewModel.forceShabbatLockedForPreview()
      onDismiss()
    }
  ) {
    Text("Preview the lock screen")
  }

  // The whole update section appears only while the view model reports an update.
  if (viewModel.updateAvailable) {
    Section("Update")
    Status("Available", "Version ${viewModel.settings.latestAppVersionCode}")
    // A negative progress value shows an indeterminate bar. Any other value is drawn as a fraction
    // of the full width.
    when (val u = viewModel.updateDownloadState) {
      UpdateDownloadState.Idle -> PanelButton("Download and install", onClick = viewModel::downloadAndInstallUpdate)
      is UpdateDownloadState.Downloading ->
        if (u.progress < 0f) LinearProgressIndicator(Modifier.fillMaxWidth())
        else LinearProgressIndicator(progress = { u.progress }, modifier = Modifier.fillMaxWidth())
      is UpdateDownloadState.Failed -> {
        Text("Update failed: ${u.message}", color = errorRed, fontSize = 13.sp)
        OutlinedButton(onClick = viewModel::dismissUpdateError) { Text("Dismiss") }
      }
    }
  }

  Section("Change PIN")
  // This is the unforced change: the default PIN is allowed, and the empty callback keeps the
  // panel on Settings.
  PinChange(viewModel, forced = false) {}
}

/**
 * Highlighted actions use the accent colour with white content. The others use cream with ink.
 */
@Composable
private fun QuickActionButton(action: QuickAction, modifier: Modifier) {
  val colors = LocalKioskColors.current
  Button(
    onClick = action.onClick,
    enabled = action.enabled,
    modifier = modifier,
    shape = RoundedCornerShape(12.dp),
    colors =
      ButtonDefaults.buttonColors(
        containerColor = if (action.highlighted) colors.accent else cream,
        contentColor = if (action.highlighted) white else ink,
      ),
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // The icon when is an expression, so the compiler requires a branch for every PanelIcon
      // value.
      Icon(
        when (action.icon) {
          PanelIcon.Refresh -> Icons.Filled.Refresh
          PanelIcon.Reader -> Icons.Filled.Build
          PanelIcon.ForgetReader -> Icons.Filled.Clear
          PanelIcon.ClearCache -> Icons.Filled.Delete
          PanelIcon.Key -> Icons.Filled.Lock
        },
        contentDescription = null,
        modifier = Modifier.size(22.dp),
      )
      Text(action.label, fontSize = 12.sp)
    }
  }
}

/**
 * Input is masked and asks for the numeric password keyboard. Every edit goes straight to
 * onChange.
 */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
  OutlinedTextField(
    value = value,
    onValueChange = onChange,
    label = { Text(label) },
    singleLine = true,
    visualTransformation = PasswordVisualTransformation(),
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    modifier = Modifier.fillMaxWidth(),
  )
}

/**
 * This is the panel's primary button style: accent background, white bold label.
 */
@Composable
private fun PanelButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
  val colors = LocalKioskColors.current
  Button(
    onClick = onClick,
    enabled = enabled,
    shape = RoundedCornerShape(12.dp),
    colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = white),
  ) {
    Text(label, fontWeight = FontWeight.Bold)
  }
}

/**
 * The top padding adds extra space above each section on top of the column's spacing.
 */
@Composable
private fun Section(title: String) {
  Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
}

/**
 * The label's minimum width of 160 dp lines up the values of consecutive rows.
 */
@Composable
private fun Status(label: String, value: String) {
  Row {
    Text(label, color = muted, fontSize = 14.sp, modifier = Modifier.widthIn(min = 160.dp))
    Text(value, color = ink, fontSize = 14.sp)
  }
}

/**
 * The whole row is the toggle target and carries the Switch role for accessibility.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(label, color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
    // A null onCheckedChange leaves tap handling to the row, so one tap toggles exactly once.
    Switch(checked = checked, onCheckedChange = null)
  }
}
