/*
 * Shows the editing form for one entry of a variable list and writes every change back into the
 * shared `items` state. It never mutates that list in place: it copies the list, changes the copy
 * and assigns it. The Insert button passes the trimmed name to `insertAtCursor` on the expression
 * state, then hands the new text and the list to `updatePreview`, whose callback sets the preview
 * text and color. Delete drops the entry at `index`.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import cn.altevel.service.LocalizationManager
import cn.altevel.ui.main.SmallButton

@Composable
internal fun ColumnScope.VariableEditItemContent(
    vi: VariableEditItem,
    index: Int,
    ctx: LocalizationManager,
    items: MutableState<List<VariableEditItem>>,
    exprState: MutableState<TextFieldValue>,
    previewText: MutableState<String>,
    previewColor: MutableState<Color>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each field handler copies the list and replaces the element at `index` with a copy of
        // `vi` in which only one property differs. Assigning a new list object makes the state
        // change visible to readers of `items`. The handler starts from `vi` as captured in this
        // composition.
        EditorField(
            value = vi.name,
            onValueChange = { value ->
                items.value = items.value.toMutableList().also { updated ->
                    updated[index] = vi.copy(name = value)
                }
            },
            label = ctx.t("VariableName"),
            monospace = true,
            modifier = Modifier.fillMaxWidth()
        )
        EditorField(
            value = vi.unit,
            onValueChange = { value ->
                items.value = items.value.toMutableList().also { updated ->
                    updated[index] = vi.copy(unit = value)
                }
            },
            label = ctx.t("VariableUnit"),
            modifier = Modifier.fillMaxWidth()
        )
        // The Decimal keyboard type only chooses which keyboard appears. The value is still kept
        // as raw text with no parsing here.
        EditorField(
            value = vi.defaultValue,
            onValueChange = { value ->
                items.value = items.value.toMutableList().also { updated ->
                    updated[index] = vi.copy(defaultValue = value)
                }
            },
            label = ctx.t("DefaultValue"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
        EditorField(
            value = vi.description,
            onValueChange = { value ->
                items.value = items.value.toMutableList().also { updated ->
                    updated[index] = vi.copy(description = value)
                }
            },
            label = ctx.t("VariableDescription"),
            monospace = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            SmallButton(
                text = ctx.t("Insert"),
                onClick = {
                    val name = vi.name.trim()
                    if (name.isNotBlank()) {
                        exprState.value = insertAtCursor(exprState.value, name)
                        // The preview is recomputed from the freshly updated expression text and
                        // the current list of variables.
                        updatePreview(exprState.value.text, items.value) { text, color ->
                            previewText.value = text
                            previewColor.value = color
                        }
                    }
                }
            )
            // `index` must be valid for `items.value`. After the removal, every later entry shifts
            // down one position.
            SmallButton(
                text = ctx.t("Delete"),
                onClick = {
                    items.value = items.value.toMutableList().also { it.removeAt(index) }
                },
                containerColor = Color(0xFFB91C1C)
            )
        }
    }
}
