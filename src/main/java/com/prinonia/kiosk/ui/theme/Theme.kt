package com.prinonia.kiosk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily
import com.prinonia.kiosk.data.KioskSettings
import com.prinonia.kiosk.data.KioskStrings
import com.prinonia.kiosk.state.KioskViewModel

/** Fixed colours shared by every screen; the brand colours come from the org's settings. */
val cream = Color(0xFFFBF6EF)
val ink = Color(0xFF1F1A17)
val line = Color(0xFFE4DDD3)
val muted = Color(0xFF6F665E)
val white = Color(0xFFFFFFFF)

/** The headline family: the system serif. */
val display: FontFamily = FontFamily.Serif

/** The org's brand colours; primaryDark is the primary darkened for gradients. */
data class KioskColors(val primary: Color, val primaryDark: Color, val accent: Color) {
    companion object {
        /** Parses the settings' hex strings; one that does not parse keeps the default colour. */
        fun from(settings: KioskSettings): KioskColors {
            val primary = parse(settings.primaryColor, KioskSettings.Defaults.primaryColor)
            return KioskColors(primary, lerp(primary, Color.Black, 0.35f), parse(settings.accentColor, KioskSettings.Defaults.accentColor))
        }

        private fun parse(hex: String, fallback: String): Color =
            Color(runCatching { android.graphics.Color.parseColor(hex) }.getOrElse { android.graphics.Color.parseColor(fallback) })
    }
}

val LocalKioskColors = staticCompositionLocalOf { KioskColors.from(KioskSettings.Defaults) }
val LocalKioskStrings = staticCompositionLocalOf { KioskStrings.English }

/** Provides the brand colours from the view model's settings and the strings of its locale. */
@Composable
fun KioskTheme(viewModel: KioskViewModel, content: @Composable () -> Unit) {
    val colors = KioskColors.from(viewModel.settings)
    CompositionLocalProvider(
        LocalKioskColors provides colors,
        LocalKioskStrings provides KioskStrings.forLocale(viewModel.locale),
    ) {
        MaterialTheme(colorScheme = lightColorScheme(primary = colors.primary, secondary = colors.accent), content = content)
    }
}
