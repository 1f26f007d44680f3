/*
 * Renders a one-time activation form on a centered white card with a key field, a status line, an
 * activate button and a support note. The typed key and an activation status live in remembered
 * local state. Typing normalizes the key and clears any earlier error. The button sets the status
 * to Submitting and launches a coroutine that awaits viewModel.tryActivateLicense, then maps each
 * result variant to Idle or to an Error carrying a user-facing message, which the status line
 * shows. The private Row helper at the end only centers the spinner and its label vertically.
 */
package com.prinonia.kiosk.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinonia.kiosk.R
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.ui.theme.LocalKioskColors
import com.prinonia.kiosk.ui.theme.cream
import com.prinonia.kiosk.ui.theme.display
import com.prinonia.kiosk.ui.theme.ink
import com.prinonia.kiosk.ui.theme.line
import com.prinonia.kiosk.ui.theme.muted
import com.prinonia.kiosk.ui.theme.white
import kotlinx.coroutines.launch

/**
 * Initial-activation screen: the user enters the license key, which is checked with
 * [KioskViewModel.tryActivateLicense]. The error message for each outcome is chosen here;
 * the viewmodel only returns the result.
 */
@Composable
fun LicenseSetupScreen(viewModel: KioskViewModel, modifier: Modifier = Modifier) {
  val kioskColors = LocalKioskColors.current
  // The scope is tied to this composition, so leaving the screen cancels a pending activation and
  // the status assignment after the await never runs.
  val scope = rememberCoroutineScope()

  // Both values use remember, so they survive recomposition but are not saved across configuration
  // changes or process death.
  var input by remember { mutableStateOf("") }
  var activation by remember { mutableStateOf<ActivationStatus>(ActivationStatus.Idle) }

  Box(modifier = modifier.fillMaxSize().background(cream), contentAlignment = Alignment.Center) {
    // The card width is capped at 520dp, and the surrounding Box keeps it centered on wider
    // screens.
    Column(
      modifier =
        Modifier.widthIn(max = 520.dp)
          .background(white, RoundedCornerShape(24.dp))
          .padding(horizontal = 48.dp, vertical = 56.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
      // Capping both height and width lets a logo of any aspect ratio fit within 220 by 44dp.
      Image(
        painter = painterResource(R.drawable.pushko_logo),
        contentDescription = "Lumora",
        modifier = Modifier.heightIn(max = 44.dp).widthIn(max = 220.dp),
      )
      Text("Activate this tablet", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Normal, fontFamily = display)
      Text(
        "Enter the license key you received when your org was provisioned. You'll only need to do this once.",
        color = muted,
        fontSize = 14.sp,
        lineHeight = 20.sp,
      )

      // Combined with the column's 20dp spacing on each side, this leaves 44dp between the
      // description and the field.
      Spacer(Modifier.height(4.dp))

      OutlinedTextField(
        value = input,
        onValueChange = {
          // Force uppercase and strip spaces.
          input = it.uppercase().filterNot { c -> c == ' ' }
          if (activation is ActivationStatus.Error) activation = ActivationStatus.Idle
        },
        modifier = Modifier.fillMaxWidth(),
        textStyle =
          TextStyle(
            color = ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
          ),
        placeholder = { Text("License key") },
        keyboardOptions =
          KeyboardOptions(
            imeAction = ImeAction.Done,
            capitalization = KeyboardCapitalization.Characters,
          ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors =
          OutlinedTextFieldDefaults.colors(
            focusedBorderColor = kioskColors.accent,
            unfocusedBorderColor = line,
            focusedContainerColor = white,
            unfocusedContainerColor = white,
          ),
      )

      // Binding the status to a local lets the Error branch smart-cast and read message. Idle
      // still reserves a small 4dp gap instead of nothing.
      when (val state = activation) {
        is ActivationStatus.Idle -> Spacer(Modifier.height(4.dp))
        is ActivationStatus.Submitting ->
          Row {
            CircularProgressIndicator(
              modifier = Modifier.size(18.dp),
              color = kioskColors.accent,
              strokeWidth = 2.dp,
            )
            Spacer(Modifier.size(10.dp))
            Text("Checking with Lumora…", fontSize = 13.sp, color = muted)
          }
        is ActivationStatus.Error ->
          Text(state.message, color = Color(0xFFB91C1C), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      }

      // Both flags are read at composition time. The click handler repeats the same checks against
      // these captured values before starting a request.
      val submitting = activation is ActivationStatus.Submitting
      val canActivate = !submitting && input.isNotBlank()
      Button(
        onClick = {
          if (submitting || input.isBlank()) return@Button
          activation = ActivationStatus.Submitting
          scope.launch {
            // Suspends until the viewmodel answers; the status stays Submitting until then,
            // keeping the button disabled and the spinner shown.
            val result = viewModel.tryActivateLicense(input)
            // Success only resets the status to Idle, and this screen does nothing else on
            // success. The LockedOut branch picks singular or plural, so minutesRemaining 1 reads
            // "1 more minute" and 5 reads "5 more minutes". The Other branch prefixes the
            // viewmodel's own message.
            activation =
              when (result) {
                is KioskViewModel.LicenseActivationResult.Success -> ActivationStatus.Idle
                is KioskViewModel.LicenseActivationResult.UnknownLicense ->
                  ActivationStatus.Error(
                    "That license key wasn't recognized. Double-check it against your welcome email: 6 characters, letters and numbers.",
                  )
                is KioskViewModel.LicenseActivationResult.Offline ->
                  ActivationStatus.Error("Can't reach Lumora. Check the tablet's Wi-Fi and try again.")
                is KioskViewModel.LicenseActivationResult.LockedOut ->
                  ActivationStatus.Error(
                    "Too many incorrect keys were entered. This tablet is locked out for ${result.minutesRemaining} more ${if (result.minutesRemaining == 1) "minute" else "minutes"}. Check the key in your welcome email, then try again once the time is up.",
                  )
                is KioskViewModel.LicenseActivationResult.Other ->
                  ActivationStatus.Error("Couldn't activate: ${result.message}")
              }
          }
        },
        enabled = canActivate,
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
        colors =
          ButtonDefaults.buttonColors(
            containerColor = kioskColors.accent,
            contentColor = white,
            disabledContainerColor = kioskColors.accent.copy(alpha = 0.55f),
            disabledContentColor = white.copy(alpha = 0.85f),
          ),
        contentPadding = PaddingValues(vertical = 16.dp),
      ) {
        // While submitting, the label changes and the button is also disabled, drawn with the
        // faded disabled colors.
        Text(if (submitting) "Activating…" else "Activate", fontWeight = FontWeight.Bold, fontSize = 17.sp)
      }

      // Always-visible support contact.
      Column(
        modifier = Modifier.padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // This note sits outside the status switch, so it shows in every activation state.
        Text("Need help or don't have a key?", color = muted, fontSize = 11.sp)
        Text(
          "Email hello@lumora.example",
          color = muted,
          fontSize = 11.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }

    // Drawn as a sibling of the card inside the full-screen Box, this label stays pinned to the
    // bottom-left screen corner whatever the card's size.
    Text(
      text = "Lumora Kiosk",
      modifier = Modifier.align(Alignment.BottomStart).padding(24.dp),
      color = muted.copy(alpha = 0.6f),
      fontSize = 10.sp,
    )
  }
}

/** Lays out [content] in a row, centered vertically. */
@Composable
private fun Row(content: @Composable () -> Unit) {
  // The call is fully qualified because this private Row shadows the foundation Row inside this
  // file; an unqualified call would resolve to this function and recurse forever.
  androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) { content() }
}
