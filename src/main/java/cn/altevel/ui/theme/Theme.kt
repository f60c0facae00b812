/*
 * Supplies the app's Material 3 theme by wrapping composable content in one fixed light color
 * scheme, which is applied whatever the system dark-mode setting is.
 */
package cn.altevel.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ===== Reference color palette =====
private val Teal = Color(0xFF0F766E)
private val DarkSlate = Color(0xFF1E293B)
private val Slate = Color(0xFF334155)
private val Muted = Color(0xFF475569)
private val LightBg = Color(0xFFF8FAFC)
private val CardBg = Color.White
private val BorderColor = Color(0xFFD7DEE8)
private val ErrorRed = Color(0xFFB91C1C)
private val SuccessGreen = Color(0xFF166534)
private val ResultTeal = Color(0xFF0F766E)

/**
 * Color roles not set here keep lightColorScheme defaults; primaryContainer reuses Teal, so
 * container and primary roles render identically.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Teal,
    onPrimaryContainer = Color.White,
    secondary = Color(0xFF3B82F6),
    background = Color(0xFFF1F5F9),
    onBackground = DarkSlate,
    surface = CardBg,
    onSurface = DarkSlate,
    error = ErrorRed,
    outline = BorderColor,
)

@Composable
fun AlteVelTheme(content: @Composable () -> Unit) {
    // Typography and shapes are not passed, so MaterialTheme defaults apply; content reads this
    // scheme through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = LightColorScheme,
        content = content,
    )
}
