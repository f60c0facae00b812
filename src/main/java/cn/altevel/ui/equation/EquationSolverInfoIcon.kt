/*
 * Draws the standard filled info icon as a composable.
 */
package cn.altevel.ui.equation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun EquationSolverInfoIcon() {
    // A null content description makes accessibility services treat the icon as decorative.
    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null
    )
}
