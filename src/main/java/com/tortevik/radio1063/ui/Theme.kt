/*
 * Defines the app's fixed light palette and builds from it the Material 3 colour scheme the whole
 * UI draws from, along with the flag colours, a hex-to-colour helper and a small monospace text
 * style. RadioTheme maps each palette entry onto a Material role, so composables that read
 * MaterialTheme.colorScheme get these values instead of the library defaults. Code that needs a
 * colour with no Material role reads Theme directly.
 */
package com.tortevik.radio1063.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's colours and the cover corner radius. Everything is light: near-black ink on a
 * near-white canvas.
 */
object Theme {
    /**
     * Each value is a packed ARGB Color with the alpha byte at 0xFF, so nothing drawn from this
     * palette is translucent unless a caller changes the alpha.
     */
    val canvas = Color(0xFFFAFAF8)
    val ink = Color(0xFF141414)
    // About 5:1 against the canvas, so secondary text stays readable.
    val inkSoft = Color(0xFF6B6B6B)
    // On-air dot, mute, offline and error notices.
    val live = Color(0xFFE0302A)
    // The play button's circle and the slider.
    val control = Color(0xFF1C1C1E)
    /**
     * controlSoft becomes the scheme's surfaceVariant and hairline its outlineVariant, so Material
     * components that draw variant surfaces and dividers pick them up.
     */
    val controlSoft = Color(0xFFECECE8)
    val hairline = Color(0xFFE2E2DD)
    val brand = Color(0xFF0A72B8)
    // Accent of the add-station row.
    val Phosphor = Color(0xFF1E9A4B)

    /**
     * A Dp rather than pixels, so the rounding scales with screen density.
     */
    val coverRadius: Dp = 24.dp
}

/** MaterialTheme with a light colour scheme built from [Theme]. */
@Composable
fun RadioTheme(content: @Composable () -> Unit) {
    // One palette entry fills several roles: canvas is the background, the surface and the text on
    // primary, secondary and error, and ink is the text on both background and surface. Changing
    // one value therefore moves all of those roles together.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Theme.control,
            onPrimary = Theme.canvas,
            secondary = Theme.brand,
            onSecondary = Theme.canvas,
            background = Theme.canvas,
            onBackground = Theme.ink,
            surface = Theme.canvas,
            onSurface = Theme.ink,
            surfaceVariant = Theme.controlSoft,
            onSurfaceVariant = Theme.inkSoft,
            outline = Theme.inkSoft,
            outlineVariant = Theme.hairline,
            error = Theme.live,
            onError = Theme.canvas,
        ),
        content = content,
    )
}

// The three flag bands drawn by BrandMark, left to right.
val flagBlue = Color(0xFF00A3DD)
val flagRed = Color(0xFFEF3340)
val flagGreen = Color(0xFF3F9C35)

/**
 * A station accent, given as "#RRGGBB". A string that does not parse gives [Theme.inkSoft].
 */
fun accentColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Theme.inkSoft)

/**
 * The platform's generic monospace family; no font file is bundled.
 */
val MonoFont: FontFamily = FontFamily.Monospace

/** Small monospace text, used for the sheets' text buttons. */
val MonoSmall: TextStyle = TextStyle(
    fontFamily = MonoFont,
    fontSize = 12.sp,
    letterSpacing = 0.5.sp,
)
