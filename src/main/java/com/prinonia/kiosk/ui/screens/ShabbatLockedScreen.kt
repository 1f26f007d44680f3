/*
 * Renders the full-screen lock view shown while the kiosk is locked for Shabbat or yom tov. It
 * picks a locale from settings, looks up that locale's string table, and resolves the greeting
 * enum to one of two localized lines. A gradient Box fills the screen and swallows every pointer
 * event, and a centered Column stacks either the logo or the org name with the greeting and the
 * locked notice.
 */
package com.prinonia.kiosk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.prinonia.kiosk.data.KioskLocale
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.KioskStrings
import com.prinonia.kiosk.data.ShabbatGreeting
import com.prinonia.kiosk.ui.theme.LocalKioskColors
import com.prinonia.kiosk.ui.theme.cream
import com.prinonia.kiosk.ui.theme.display
import com.prinonia.kiosk.ui.theme.white

/**
 * The full-screen Shabbat/yom-tov lock view. A non-interactive takeover with a
 * brand gradient backdrop, the org logo (or the org name when there is no logo),
 * a Shabbat/yom-tov greeting, and the fixed locked text.
 */
@Composable
fun ShabbatLockedScreen(
    settings: KioskSettings,
    greeting: ShabbatGreeting,
    modifier: Modifier = Modifier,
) {
    val colors = LocalKioskColors.current
    // The locale comes from settings.shabbatLockLocale rather than the app locale.
    val locale = if (settings.shabbatLockLocale == "he") KioskLocale.HE else KioskLocale.EN
    // Any shabbatLockLocale value other than "he", including null or "en", falls back to the
    // English strings.
    val strings = KioskStrings.forLocale(locale)
    // Used as an expression over the enum, this when must cover every ShabbatGreeting value, so a
    // new value fails to compile until it gets a string here.
    val greetingText = when (greeting) {
        ShabbatGreeting.SHABBAT -> strings.shabbatGreetingShabbat
        ShabbatGreeting.YOM_TOV -> strings.shabbatGreetingYomTov
    }

    // pointerInput comes before padding in the chain, so the input-blocking area covers the whole
    // screen, including the 48dp margin.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(colors.primary, colors.primaryDark),
                ),
            )
            // Non-interactive takeover: consume all pointer input so a tap
            // does nothing here.
            .pointerInput(Unit) {
                // With the key Unit, this loop starts once and is not restarted on recomposition;
                // it runs until the composable leaves composition and its coroutine is cancelled.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Marking every change consumed means handlers that check consumption
                        // treat taps, drags and releases as already handled.
                        event.changes.forEach { it.consume() }
                    }
                }
            }
            .padding(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo and the org name are alternatives: with a logoUrl set, orgName appears only
            // as the image's content description, and the logo sits above the greeting.
            if (settings.logoUrl != null) {
                AsyncImage(
                    model = settings.logoUrl,
                    contentDescription = settings.orgName,
                    modifier = Modifier
                        .heightIn(max = 140.dp)
                        .widthIn(max = 360.dp)
                        .padding(bottom = 32.dp),
                )
            }
            Text(
                text = greetingText,
                modifier = Modifier.padding(bottom = 12.dp),
                color = white,
                fontSize = 28.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Normal,
                fontFamily = display,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )
            // Without a logo, the org name is drawn below the greeting in larger 40sp type
            // instead.
            if (settings.logoUrl == null) {
                Text(
                    text = settings.orgName,
                    color = white,
                    fontSize = 40.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Normal,
                    fontFamily = display,
                    textAlign = TextAlign.Center,
                    lineHeight = 44.sp,
                )
            }
            // The 480dp width cap wraps a long locked notice into several centered lines, and
            // cream at 85% alpha keeps it quieter than the white text above.
            Text(
                text = strings.shabbatLockedText,
                modifier = Modifier
                    .padding(top = 24.dp)
                    .widthIn(max = 480.dp),
                color = cream.copy(alpha = 0.85f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }
}
