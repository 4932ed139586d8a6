/*
 * Defines the app's color palette, its light and dark Material 3 color schemes and its corner
 * shapes, then exposes BelneVexTheme, which picks one scheme from an integer mode and wraps
 * content in MaterialTheme. Whenever composition succeeds, a side effect repaints the hosting
 * window's background and sets the status and navigation bar icon contrast to match the chosen
 * scheme.
 */
package app.belnevex.vault.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

// Palette
val Orange = Color(0xFFFF8A3D)        // primária do tema escuro
val OrangeDeep = Color(0xFFE8590C)    // primária do tema claro
val OrangeSoft = Color(0xFFFFB27A)    // secundária do tema escuro

// TV screens: dark panels, light text
val Ink = Color(0xFF14110F)
/**
 * Ink and Ivory hold the same values as the dark scheme's background and onBackground, so TV
 * panels match dark-mode screens. Editing one does not update the other.
 */
val Ink2 = Color(0xFF2A2420)
val Ivory = Color(0xFFF1E9E2)
val Silver = Color(0xFFB4B0AC)
/**
 * This is an alias of Orange, so any change to Orange also changes this accent.
 */
val L4Accent = Orange
val L4Dim = Color(0xFF9A9A9A)

// Esquema claro
private val Light = lightColorScheme(
    primary = OrangeDeep,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE0CC),
    onPrimaryContainer = Color(0xFF3A1600),
    secondary = Color(0xFFB4501A),
    secondaryContainer = Color(0xFFFFDFC8),
    onSecondaryContainer = Color(0xFF3A1600),
    background = Color(0xFFFBF6F1),
    onBackground = Color(0xFF241A14),
    surface = Color.White,
    onSurface = Color(0xFF241A14),
    surfaceVariant = Color(0xFFF7E9DE),
    onSurfaceVariant = Color(0xFF5A483C),
    error = Color(0xFFB3261E),
    outline = Color(0xFFB8A292),
    outlineVariant = Color(0xFFEBDCCF),
    surfaceBright = Color(0xFFFFFBF8),
    surfaceContainer = Color(0xFFFFF7F1),
    surfaceContainerHigh = Color(0xFFFFF4EC),
    surfaceContainerHighest = Color(0xFFF8EADF),
    surfaceContainerLow = Color(0xFFFFFBF8),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFEFE2D8),
)

// Esquema escuro
private val Dark = darkColorScheme(
    primary = Orange,
    onPrimary = Color(0xFF2B1300),
    primaryContainer = Color(0xFF4A2A12),
    onPrimaryContainer = Color(0xFFFFDCC2),
    secondary = OrangeSoft,
    secondaryContainer = Color(0xFF45301F),
    onSecondaryContainer = Color(0xFFFFE4D1),
    background = Color(0xFF14110F),
    onBackground = Color(0xFFF1E9E2),
    surface = Color(0xFF1F1B18),
    onSurface = Color(0xFFF1E9E2),
    surfaceVariant = Color(0xFF2A2420),
    onSurfaceVariant = Color(0xFFD3C4B8),
    error = Color(0xFFFF8A80),
    outlineVariant = Color(0xFF3A322C),
)

// Cantos arredondados
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * Modos de tema:
 * 1 = sempre claro
 * 2 = sempre escuro
 * qualquer outro valor (ex.: 0) = seguir o sistema
 */
@Composable
fun BelneVexTheme(mode: Int, content: @Composable () -> Unit) {
    // With any mode other than 1 or 2, the result comes from isSystemInDarkTheme, which reads the
    // current configuration. A system theme change therefore recomposes with the other scheme.
    val dark = when (mode) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    val view = LocalView.current
    // Layout previews run in edit mode without a real activity window, so the window changes are
    // skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not itself an Activity, the cast yields null and the effect
            // leaves the window untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // The same scheme is chosen here as in MaterialTheme below, so the window background
            // matches the content background.
            val bg = (if (dark) Dark else Light).background
            window.setBackgroundDrawable(ColorDrawable(bg.toArgb()))
            // A light appearance means dark bar icons. A light theme (dark = false) gets dark
            // icons, and a dark theme gets light icons.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }
    // No typography is passed, so MaterialTheme's default typography applies.
    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        shapes = AppShapes,
        content = content
    )
}
