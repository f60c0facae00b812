/*
 * Draws a text button whose label is read from LocalizationManager on each composition; the
 * language change itself is left to onToggle.
 */
package cn.altevel.ui.common

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.altevel.service.LocalizationManager

/**
 * Top-bar button labelled with the other language's name ("SwitchLanguage"); a click calls onToggle,
 * which flips LocalizationManager's language.
 */
@Composable
fun LanguageButton(onToggle: () -> Unit) {
    TextButton(onClick = onToggle) {
        // White bold text, for the coloured top bar.
        Text(LocalizationManager.t("SwitchLanguage"), color = Color.White, fontWeight = FontWeight.Bold)
    }
}
