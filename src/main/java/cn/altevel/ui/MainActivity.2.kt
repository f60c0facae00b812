package cn.altevel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Inactive panels stay composed but take up no space
@Composable
private fun PanelSlot(active: Boolean, content: @Composable () -> Unit) {
    // content() runs in both branches, so state remembered inside a panel survives while another
    // panel is shown.
    Box(modifier = if (active) Modifier.fillMaxSize() else Modifier.size(0.dp)) {
        content()
    }
}
