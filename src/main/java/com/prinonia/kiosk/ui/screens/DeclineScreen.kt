/*
 * Shows the declined-card message over the brand gradient and sends the donor back through
 * onReset, either when they tap the button or when idleTimeoutMillis has passed with the screen
 * still shown. Both paths call the same callback.
 */
package com.prinonia.kiosk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinonia.kiosk.R
import com.prinonia.kiosk.ui.theme.LocalKioskColors
import com.prinonia.kiosk.ui.theme.LocalKioskStrings
import com.prinonia.kiosk.ui.theme.display
import com.prinonia.kiosk.ui.theme.white
import kotlinx.coroutines.delay

/** The card was declined: the donor can go back and try another card; after [idleTimeoutMillis] that happens by itself. */
@Composable
fun DeclineScreen(
    onReset: () -> Unit,
    idleTimeoutMillis: Long,
    modifier: Modifier = Modifier,
) {
    // The strings and colours come from composition locals that KioskTheme provides. Without a
    // provider, they fall back to English and the default brand colours.
    val strings = LocalKioskStrings.current
    val colors = LocalKioskColors.current

    // The key is the timeout, so a new value restarts the wait from zero. For example, 30_000
    // calls onReset 30 s after the screen appears. Leaving composition cancels the delay, so the
    // timer never fires for a screen that is gone.
    LaunchedEffect(idleTimeoutMillis) {
        delay(idleTimeoutMillis)
        onReset()
    }

    // The gradient runs from primary to primaryDark, which KioskColors.from makes by blending
    // primary 35% toward black.
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(colors.primary, colors.primaryDark))),
        contentAlignment = Alignment.Center,
    ) {
        // The maximum width keeps the message a narrow column on wide tablets. The padding sits
        // inside that width.
        Column(
            Modifier.widthIn(max = 520.dp).padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 96 dp circle holds a 48 dp icon. The icon has no content description, so screen
            // readers skip it and read the title that follows.
            Box(
                Modifier.size(96.dp).background(Color(0xFFD94848), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_x), contentDescription = null, tint = white, modifier = Modifier.size(48.dp))
            }
            Text(strings.errorTitle, color = white, fontFamily = display, fontSize = 44.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
            Text(strings.cardDeclined, color = white, fontSize = 20.sp, textAlign = TextAlign.Center)
            // The 0.85 alpha dims this hint line below the main message.
            Text(strings.tryDifferentCard, color = white.copy(alpha = 0.85f), fontSize = 16.sp, textAlign = TextAlign.Center)
            // The colours are inverted here, white behind primary text, so the only action stands
            // out on the gradient.
            Button(
                onClick = onReset,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = white, contentColor = colors.primary),
            ) {
                Text(strings.tryAnotherCardBack, fontSize = 17.sp)
            }
        }
    }
}
