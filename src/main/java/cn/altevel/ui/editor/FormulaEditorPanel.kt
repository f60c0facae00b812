/*
 * Builds the formula editing area from a wrapping keypad row, a monospace expression field and a
 * preview line. The keypad and the field share the same expression state. The preview shows
 * whatever text and color updatePreview last reported through its callback.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.altevel.service.LocalizationManager

/**
 * FlowRow belongs to an experimental layout API, so the opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FormulaEditorPanel(
    expression: MutableState<TextFieldValue>,
    variableItems: MutableState<List<VariableEditItem>>,
    previewText: MutableState<String>,
    previewColor: MutableState<Color>,
    ctx: LocalizationManager
) {
    // Keypad labels in display order. The list is not remembered, so it is rebuilt on each
    // recomposition.
    val defaultKeys = listOf(
        "+", "-", "*", "/", "^", "(", ")",
        "C", "Del", "pi", "e", "sin(", "cos(", "tan(",
        "asin(", "acos(", "atan(", "sinh(", "cosh(", "tanh(", "exp(", "ln(", "log10(", "abs(",
        "sqrt(", "pow(", "root(", "log(", "min(", "max(", "ceil(", "floor(", "round(", "deg(", "rad("
    )

    // Gaps are 6 dp in both directions, and buttons wrap onto a new line once the row is full.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        FormulaEditorKeypad(defaultKeys, expression, variableItems, previewText, previewColor)
    }

    // Each edit stores the new value first, selection included, and then recomputes the preview
    // from the plain text and the current variable list.
    OutlinedTextField(
        value = expression.value,
        onValueChange = {
            expression.value = it
            updatePreview(expression.value.text, variableItems.value) { text, color ->
                previewText.value = text
                previewColor.value = color
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
        label = { Text(ctx.t("Expression")) },
        placeholder = { Text(ctx.t("Placeholder")) },
        colors = editorFieldColors()
    )

    // Reads both preview states, so it recomposes whenever the callback changes either one.
    Text(text = previewText.value, color = previewColor.value, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}
