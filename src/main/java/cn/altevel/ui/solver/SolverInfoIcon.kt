/*
 * Shows the Material filled Info icon with no accessibility description.
 */
package cn.altevel.ui.solver

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Info 图标,contentDescription 传 null。
 */
@Composable
internal fun SolverInfoIcon() {
    // Screen readers therefore skip this icon.
    Icon(Icons.Default.Info, contentDescription = null)
}
