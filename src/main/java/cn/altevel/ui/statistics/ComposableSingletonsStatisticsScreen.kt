package cn.altevel.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Hoisted @Composable fragments used by the statistics screen.
 */
object ComposableSingletonsStatisticsScreen {
    /**
     * contentDescription is null, so accessibility services treat this icon as decorative and do
     * not announce it.
     */
    internal val lambda1: @Composable () -> Unit = {
        Icon(Icons.Default.Info, contentDescription = null)
    }
}
