/*
 * Draws the statistics screen's top-bar info icon as a bare Info glyph. It holds no state, and its
 * only caller wraps it in a clickable IconButton.
 */
package cn.altevel.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The statistics screen's top-bar info icon. contentDescription is null, so accessibility services
 * treat this icon as decorative and do not announce it.
 */
@Composable
internal fun StatisticsInfoIcon() {
    Icon(Icons.Default.Info, contentDescription = null)
}
