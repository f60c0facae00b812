/*
 * Shows the localized "SolverAddVariable" text as a label inside a row, such as a button's
 * content.
 */
package cn.altevel.ui.solver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.altevel.service.LocalizationManager

@Composable
internal fun RowScope.SolverAddVariableLabel(manager: LocalizationManager) {
    Text(manager.t("SolverAddVariable"))
}
