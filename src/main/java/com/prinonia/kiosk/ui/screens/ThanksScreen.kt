/*
 * Shows the closing screen after a payment: a thank-you headline on the left, and on the right a
 * card that collects an email for a receipt, sends it through the view model, reports the outcome
 * and then returns home. A private SubmitState value drives the card: Idle shows ReceiptForm,
 * Sending shows a spinner while attachReceiptForCurrentPayment runs, and Sent, Queued or Failed
 * show ResultPanel. Three LaunchedEffect blocks share that state: one sends immediately when the
 * email is already known, one goes home after inactivity while Idle, and one performs the send and
 * schedules the return. The email and name text live on the view model.
 */
package com.prinonia.kiosk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clipToBounds

import com.prinonia.kiosk.R
import com.prinonia.kiosk.data.KioskStrings
import com.prinonia.kiosk.state.KioskViewModel
import com.prinonia.kiosk.ui.theme.LocalKioskColors
import com.prinonia.kiosk.ui.theme.LocalKioskStrings
import com.prinonia.kiosk.ui.theme.display
import com.prinonia.kiosk.ui.theme.ink
import com.prinonia.kiosk.ui.theme.line
import com.prinonia.kiosk.ui.theme.muted
import com.prinonia.kiosk.ui.theme.white

import kotlinx.coroutines.delay

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")
private const val IDLE_RESET_MS = 60_000L
/** How long to linger on the *Receipt sent* panel before auto-returning to home. */
private const val SENT_LINGER_MS = 2_400L
/** How long to show an error before going home anyway so we don't get stuck on this screen. */
private const val ERROR_LINGER_MS = 4_000L

/**
 * Steps of the receipt card. Idle is the only state that shows the form and runs the idle timer;
 * Sending is entered from the form or automatically, and the send result moves it to one of Sent,
 * Queued or Failed, each of which ends with a return home.
 */
private sealed class SubmitState {
    data object Idle : SubmitState()
    data object Sending : SubmitState()
    /**
     * Sent and Queued carry the trimmed email read when the send finished; only Sent shows it in
     * its panel.
     */
    data class Sent(val email: String) : SubmitState()
    data class Queued(val email: String) : SubmitState()
    /**
     * Holds the message from the view model's Error result, shown as the panel body.
     */
    data class Failed(val message: String) : SubmitState()
}

/**
 * Returns false on an empty string and otherwise defers to EMAIL_REGEX; it does not trim, so
 * callers trim first, as onSend does.
 */
internal fun isValidEmail(value: String): Boolean =
    value.isNotEmpty() && EMAIL_REGEX.matches(value)

/**
 * Thanks + optional email receipt on one screen.
 */
@Composable
fun ThanksScreen(
    viewModel: KioskViewModel,
    onResetToHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nullable, so the calls below use ?. and hiding the keyboard is skipped when no controller is
    // present.
    val keyboard = LocalSoftwareKeyboardController.current
    // Counts interactions (typing in the form) so the idle timer can be restarted.
    var touches by remember { mutableIntStateOf(0) }
    // Remembered in this composition, so each new visit to the screen starts again at Idle.
    var state by remember { mutableStateOf<SubmitState>(SubmitState.Idle) }
    // Set after a send attempt with a bad email; it colors the field, shows the hint and moves
    // focus there, and is cleared by the next email edit or a valid send.
    var invalid by remember { mutableStateOf(false) }

    // Read on every recomposition, but only its value at the first composition matters because the
    // effect below is keyed on Unit. When collectEmailFirst is set this is true even if the stored
    // email is blank.
    val emailKnown = viewModel.settings.collectEmailFirst || viewModel.email.trim().isNotEmpty()

    // When the email is already known (collected up front or entered earlier), skip the form and
    // send the receipt straight away.
    LaunchedEffect(Unit) {
        // The form is composed once before this effect runs and is then replaced by the spinner
        // when state moves to Sending.
        if (emailKnown && state is SubmitState.Idle) {
            state = SubmitState.Sending
        }
    }

    // Return home after a period of inactivity while the form is shown; each touch restarts it.
    val idleMs = (viewModel.settings.idleTimeoutSeconds.coerceAtLeast(15)) * 1_000L
    // Any change to touches, state or idleMs cancels the pending delay and starts a new one, so
    // each keystroke restarts the full wait. Example: an idleTimeoutSeconds of 10 is raised to 15,
    // giving 15_000 ms; 90 gives 90_000 ms.
    LaunchedEffect(touches, state, idleMs) {
        // Outside Idle this does nothing, and leaving Idle changes the key and cancels any pending
        // delay, so a send in progress or a result panel is never cut short by this timer.
        if (state is SubmitState.Idle) {
            delay(idleMs)
            onResetToHome()
        }
    }

    // Once we submit (or queue), give the user a beat to see the result, then return to the
    // start page automatically. Same flow for errors, just linger longer so the message can be read.
    LaunchedEffect(state) {
        // Keyed on state, so each assignment to state below ends this run and starts a new one for
        // the new value; the else branch covers Idle, which is left to the form and the idle
        // timer.
        when (state) {
            SubmitState.Sending -> {
                // Attach the receipt email to the current payment.
                val result = viewModel.attachReceiptForCurrentPayment()
                state = when (result) {
                    KioskViewModel.AttachResult.Sent -> SubmitState.Sent(viewModel.email.trim())
                    KioskViewModel.AttachResult.Queued -> SubmitState.Queued(viewModel.email.trim())
                    is KioskViewModel.AttachResult.Error -> SubmitState.Failed(result.message)
                }
            }
            is SubmitState.Sent -> {
                // Sent and Queued both wait SENT_LINGER_MS before going home, while Failed waits
                // the longer ERROR_LINGER_MS.
                delay(SENT_LINGER_MS)
                onResetToHome()
            }
            is SubmitState.Queued -> {
                delay(SENT_LINGER_MS)
                onResetToHome()
            }
            is SubmitState.Failed -> {
                delay(ERROR_LINGER_MS)
                onResetToHome()
            }
            else -> Unit
        }
    }

    val colors = LocalKioskColors.current

    // clipToBounds keeps the oversized, offset glow circles from drawing outside this screen's
    // area.
    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(listOf(colors.primary, colors.primaryDark)),
            )
            .clipToBounds(),
    ) {
        // Decorative radial glows in the corners.
        Box(
            Modifier
                .size(500.dp)
                .align(Alignment.TopEnd)
                .offset(x = 120.dp, y = (-120).dp)
                .background(
                    Brush.radialGradient(
                        listOf(colors.accent.copy(alpha = 0.45f), Color.Transparent),
                    ),
                    CircleShape,
                ),
        )
        // Shifted down and left so only part of the circle shows in the corner, mirroring the
        // first glow, which is shifted up and right.
        Box(
            Modifier
                .size(400.dp)
                .align(Alignment.BottomStart)
                .offset(x = (-80).dp, y = 140.dp)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0xFFFF9D5C).copy(alpha = 0.32f), Color.Transparent),
                    ),
                    CircleShape,
                ),
        )

        // imePadding shrinks the row while the soft keyboard is open, and the scroll on the right
        // column keeps the card reachable in the smaller space.
        Row(
            Modifier
                .fillMaxSize()
                .imePadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both columns take weight 1f, so the width is split in half between the headline and
            // the card.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(48.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Glass check tile.
                Box(
                    Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(white.copy(alpha = 0.15f))
                        .border(2.dp, white.copy(alpha = 0.35f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // contentDescription is null, so accessibility services skip this icon.
                    Icon(
                        painter = painterResource(R.drawable.ic_check),
                        contentDescription = null,
                        tint = white,
                        modifier = Modifier.size(48.dp),
                    )
                }

                Spacer(Modifier.height(28.dp))

                // lineHeight equals fontSize, so wrapped lines of the headline sit with no extra
                // spacing.
                Text(
                    text = thanksAnnotated(),
                    color = white,
                    fontFamily = display,
                    fontSize = 80.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 80.sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(16.dp))
                Text(
                    text = LocalKioskStrings.current.giftReceived,
                    color = white.copy(alpha = 0.85f),
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Right: white email card — touches feed the idle timer.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(40.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the content changes with state; the white rounded card stays the same
                // across all states.
                Box(
                    Modifier
                        .background(white, RoundedCornerShape(20.dp))
                        .padding(horizontal = 32.dp, vertical = 32.dp)
                        .fillMaxWidth(),
                ) {
                    // Binding state to s lets the Sent and Failed branches read email and message
                    // through smart casts, which the delegated var does not allow directly.
                    when (val s = state) {
                        // Skip finalizes without an email and leaves at once, never passing
                        // through Sending or any result panel.
                        SubmitState.Idle -> ReceiptForm(
                            model = viewModel,
                            invalid = invalid,
                            onClearInvalid = { invalid = false },
                            onTouch = { touches++ },
                            onSend = {
                                keyboard?.hide()
                                val email = viewModel.email.trim()
                                if (!isValidEmail(email)) {
                                    // State stays Idle, so the idle timer keeps running; the
                                    // change of invalid moves focus back to the email field inside
                                    // ReceiptForm.
                                    invalid = true
                                } else {
                                    invalid = false
                                    // The only place the form starts a send; the state-keyed
                                    // effect above picks up Sending and calls the view model.
                                    state = SubmitState.Sending
                                }
                            },
                            onSkip = {
                                keyboard?.hide()
                                // Anonymous finalize — no receipt email.
                                viewModel.triggerFinalizeAnonymous()
                                onResetToHome()
                            },
                        )
                        // There is no cancel control while sending; this panel is replaced only
                        // when the state effect assigns a result.
                        SubmitState.Sending -> SendingPanel()
                        is SubmitState.Sent -> ResultPanel(
                            title = LocalKioskStrings.current.receiptSentTitle,
                            body = LocalKioskStrings.current.receiptSentBody + s.email,
                            isError = false,
                        )
                        is SubmitState.Queued -> ResultPanel(
                            title = LocalKioskStrings.current.receiptQueuedTitle,
                            body = LocalKioskStrings.current.receiptQueuedBody,
                            isError = false,
                        )
                        is SubmitState.Failed -> ResultPanel(
                            title = LocalKioskStrings.current.errorTitle,
                            body = s.message,
                            isError = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Holds no submit state of its own: it reads and writes model.email and model.name directly,
 * reports every edit through onTouch, shows a bad email through invalid, and hands both buttons
 * back to the caller.
 */
@Composable
private fun ReceiptForm(
    model: KioskViewModel,
    invalid: Boolean,
    onClearInvalid: () -> Unit,
    onTouch: () -> Unit,
    onSend: () -> Unit,
    onSkip: () -> Unit,
) {
    val colors = LocalKioskColors.current

    val emailFocusRequester = remember { FocusRequester() }
    // Keyed on invalid, so focus is requested only when it turns true; a second failed send while
    // it is already true does not run this again.
    LaunchedEffect(invalid) {
        // Keep focus in email if validation failed so the user can fix it without hunting.
        if (invalid) emailFocusRequester.requestFocus()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = LocalKioskStrings.current.getYourReceipt,
                fontFamily = display,
                color = colors.primary,
                fontSize = 24.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Normal,
            )
            Text(
                text = LocalKioskStrings.current.receiptPrompt,
                color = muted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = LocalKioskStrings.current.emailLabel.uppercase(),
                    color = muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                // Each edit writes straight to the view model, clears the error on the first
                // change after a failed send, and bumps the idle counter.
                OutlinedTextField(
                    value = model.email,
                    onValueChange = {
                        model.email = it
                        if (invalid) onClearInvalid()
                        onTouch()
                    },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(emailFocusRequester),
                    placeholder = { Text("you@example.com") },
                    isError = invalid,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = line,
                        errorBorderColor = Color(0xFFD94848),
                    ),
                )
                // Shown only while invalid, matching the field's isError.
                if (invalid) {
                    Text(
                        text = LocalKioskStrings.current.pleaseEnterValidEmail,
                        color = Color(0xFFD94848),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The OPTIONAL suffix is fixed text appended to the label taken from the strings
                // table.
                Text(
                    text = LocalKioskStrings.current.nameLabel.uppercase() + " · OPTIONAL",
                    color = muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                // The name is never validated here; its edits only feed the view model and the
                // idle counter.
                OutlinedTextField(
                    value = model.name,
                    onValueChange = {
                        model.name = it
                        onTouch()
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Your name") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    ),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = line,
                    ),
                )
            }
        }

        // Validation happens in onSend rather than here, so the button stays enabled even with an
        // empty field.
        Button(
            onClick = onSend,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 14.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary,
                contentColor = white,
            ),
        ) {
            Text(LocalKioskStrings.current.sendMyReceipt)
        }

        TextButton(
            onClick = onSkip,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(LocalKioskStrings.current.maybeLater, color = muted)
        }
    }
}

@Composable
private fun SendingPanel() {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Indeterminate because no progress value is passed; it spins until the state leaves
        // Sending.
        CircularProgressIndicator(
            modifier = Modifier.size(56.dp),
            color = LocalKioskColors.current.primary,
            strokeWidth = 4.dp,
        )
        Text(
            text = LocalKioskStrings.current.sending,
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * isError picks both the circle color and the icon: the fixed error color with ic_x for failures,
 * the theme primary color with ic_check otherwise.
 */
@Composable
private fun ResultPanel(title: String, body: String, isError: Boolean = false) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(if (isError) Color(0xFFD94848) else LocalKioskColors.current.primary),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(if (isError) R.drawable.ic_x else R.drawable.ic_check),
                contentDescription = null,
                tint = white,
                modifier = Modifier.size(36.dp),
            )
        }
        Text(
            text = title,
            color = ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // For Sent the body is receiptSentBody with the email appended directly, so any space
        // before the email must be in the string itself.
        Text(
            text = body,
            color = muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Builds the large headline with one word in a separately colored italic span; the span style is
 * the same in both languages.
 */
@Composable
private fun thanksAnnotated(): AnnotatedString {
    val s = LocalKioskStrings.current
    return buildAnnotatedString {
        // Compares the whole strings object to KioskStrings.Hebrew. Any other string set falls
        // through to the English wording. Both texts are written here rather than taken from the
        // strings table.
        if (s == KioskStrings.Hebrew) {
            // Hebrew: italic accent on the first word.
            withStyle(
                SpanStyle(color = Color(0xFFFFD1B8), fontStyle = FontStyle.Italic),
            ) { append("תודה") }
            // The Hebrew branch styles the first word, then appends the rest, with its leading
            // space, unstyled.
            append(" רבה!")
        } else {
            append("Thank ")
            withStyle(
                SpanStyle(color = Color(0xFFFFD1B8), fontStyle = FontStyle.Italic),
            ) { append("you") }
            // The English branch styles the second word; the space before it is kept in the first
            // plain append.
            append(".")
        }
    }
}
