/*
 * Shows a full-width field for the lookup Y array; each edit stores the new text, then rebuilds
 * the Z text and grid from X, the new Y and the current Z text.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.altevel.service.LocalizationManager

/**
 * Keeps no state of its own; the caller owns all four MutableState values.
 */
@Composable
fun FormulaEditorLookupYContent(
    ctx: LocalizationManager,
    lookupYText: MutableState<String>,
    lookupXText: MutableState<String>,
    lookupZText: MutableState<String>,
    lookupZGrid: MutableState<List<List<String>>>,
) {
    // rebuildLookupGrid returns a pair whose first part becomes the Z text and second part the Z
    // grid.
    EditorField(
        value = lookupYText.value,
        onValueChange = { s ->
            lookupYText.value = s
            // A new Y axis reshapes the Z table, so rebuild it from the current X/Z text
            val rebuilt = rebuildLookupGrid(lookupXText.value, s, lookupZText.value)
            lookupZText.value = rebuilt.first
            lookupZGrid.value = rebuilt.second
        },
        label = ctx.t("LookupYArray"),
        modifier = Modifier.fillMaxWidth(),
    )
}
