/*
 * Text field for the unit, bound to a caller-owned state that receives every edit.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.altevel.service.LocalizationManager

@Composable
fun FormulaEditorUnitField(unit: MutableState<String>, ctx: LocalizationManager) {
    // No singleLine or minimum height is passed here, so EditorField's own defaults apply.
    EditorField(
        value = unit.value,
        onValueChange = { unit.value = it },
        label = ctx.t("Unit"),
        modifier = Modifier.fillMaxWidth()
    )
}
