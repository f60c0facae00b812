/*
 * Shows the localized "SolverDeleteVariable" text as a row label in a fixed color.
 */
package cn.altevel.ui.solver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import cn.altevel.service.LocalizationManager

@Composable
internal fun RowScope.SolverDeleteVariableLabel(manager: LocalizationManager) {
    // The color is fixed and ignores the theme, unlike the constant editor's delete icon, which
    // uses the theme's error color.
    Text(
        manager.t("SolverDeleteVariable"),
        color = Color(0xFFB91C1C)
    )
}
