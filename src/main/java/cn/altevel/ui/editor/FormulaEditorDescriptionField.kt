/*
 * Binds a multi-line description field to a caller-owned state, writing each edit straight back so
 * the owner always holds the current text.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.altevel.service.LocalizationManager

@Composable
fun FormulaEditorDescriptionField(description: MutableState<String>, ctx: LocalizationManager) {
    // Passing singleLine false with a 72 dp minimum height leaves room for longer text.
    EditorField(
        value = description.value,
        onValueChange = { description.value = it },
        label = ctx.t("Description"),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
        singleLine = false
    )
}
