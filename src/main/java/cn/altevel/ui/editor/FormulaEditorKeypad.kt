/*
 * Edits a TextFieldValue held by the caller: each key either clears it, deletes around the
 * selection or inserts text through insertAtCursor. After every change, updatePreview evaluates
 * the new text with the variables' defaults and writes the result or error into the preview
 * states.
 */
package cn.altevel.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import cn.altevel.service.ExpressionEvaluator
import cn.altevel.service.LocalizationManager
import cn.altevel.ui.main.SmallButton

/**
 * One small button per key, emitted straight into the caller's FlowRow: "C" clears the expression,
 * "Del" deletes the selection or the character before the cursor, any other key is inserted at the
 * cursor. Every press refreshes the preview.
 */
@Composable
fun FormulaEditorKeypad(
    keys: List<String>,
    expression: MutableState<TextFieldValue>,
    variableItems: MutableState<List<VariableEditItem>>,
    previewText: MutableState<String>,
    previewColor: MutableState<Color>
) {
    keys.forEach { key ->
        SmallButton(text = key, onClick = {
            val v = expression.value
            expression.value = when (key) {
                "C" -> TextFieldValue("")
                "Del" -> {
                    // min and max put a backwards selection in order. Example: "12+3" with the
                    // cursor at 2 removes "2" to give "1+3" with the cursor at 1; at position 0
                    // nothing is removed.
                    val start = v.selection.min
                    val end = v.selection.max
                    val from = if (start == end) maxOf(0, start - 1) else start
                    TextFieldValue(v.text.removeRange(from, end), TextRange(from))
                }
                else -> insertAtCursor(v, key)
            }
            updatePreview(expression.value.text, variableItems.value, FormulaEditorPreviewSetter(previewText, previewColor))
        })
    }
}

/** Replaces the selection of [value] (or inserts at its cursor) with [text]; the cursor ends after it. */
fun insertAtCursor(value: TextFieldValue, text: String): TextFieldValue {
    val start = value.selection.min
    val end = value.selection.max
    // Example: "ab" with the cursor at 1 and text "^2" gives "a^2b" with the cursor at 3.
    return TextFieldValue(value.text.replaceRange(start, end, text), TextRange(start + text.length))
}

/**
 * Evaluates [expression] with each variable's default value (defaults that are not numbers are left
 * out) and reports "ResultPrefix" + value in teal, or the evaluator's message in the error red; a blank
 * expression clears the preview.
 */
fun updatePreview(expression: String, variables: List<VariableEditItem>, onPreview: (String, Color) -> Unit) {
    if (expression.isBlank()) {
        onPreview("", Color(0xFF0F766E))
        return
    }
    // Keys are trimmed names; when two names trim alike, the later default wins.
    val values = variables.mapNotNull { v -> v.defaultValue.trim().toDoubleOrNull()?.let { v.name.trim() to it } }.toMap()
    try {
        onPreview(LocalizationManager.t("ResultPrefix") + ExpressionEvaluator.evaluate(expression, values), Color(0xFF0F766E))
    } catch (e: Exception) {
        // A null message shows "Error".
        onPreview(e.message ?: "Error", Color(0xFFB91C1C))
    }
}
