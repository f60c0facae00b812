/*
 * Shared compact button: a Material3 Button with a fixed height, tight padding and white content.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A compact filled button with a short text label, used for the list actions of the formulas tab
 * and the variable rows of the editor. The container defaults to the theme's teal.
 */
@Composable
fun SmallButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = Color(0xFF0F766E)
) {
    // The caller's modifier comes first and the 34dp height is applied after it. Vertical content
    // padding is zero so the 13sp label fits. The content colour stays white whatever
    // containerColor is passed.
    Button(
        onClick = onClick,
        modifier = modifier.height(34.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = Color.White)
    ) {
        Text(text, fontSize = 13.sp)
    }
}
