/*
 * Input area of the formula calculator. It keeps no state of its own: it draws the values it is
 * given and reports every edit and button press through the callbacks. Inputs are keyed by
 * variable name in inputValues, so each field reads and writes the entry for v.name. The status
 * colour is chosen by comparing the status text with freshly localized strings, so the match
 * depends on the status having been built with the same language that is current now.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.LocalizationManager

/**
 * One number field per variable (labelled with its display name, or its name, and its unit), the
 * result note, Calculate and Save result buttons, then the result text and the status line. The
 * status is green after "CalculationDone" or "ResultSaved" and red otherwise (an error).
 */
@Composable
internal fun CalculationSection(
    vars: List<FormulaVariableEntity>,
    inputValues: Map<String, String>,
    onInputUpdated: (String, String) -> Unit,
    noteText: String,
    onNoteChanged: (String) -> Unit,
    onCalculate: () -> Unit,
    onSave: () -> Unit,
    canSave: Boolean,
    resultText: String,
    statusText: String
) {
    val lm = LocalizationManager
    vars.forEach { v ->
        val label = v.displayName.ifBlank { v.name } + if (v.unit.isNotBlank()) " (${v.unit})" else ""
        // A variable that is missing from inputValues shows an empty field. The Decimal keyboard
        // is only a hint, so any text can still reach onInputUpdated.
        OutlinedTextField(
            value = inputValues[v.name] ?: "",
            onValueChange = { onInputUpdated(v.name, it) },
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
    }
    OutlinedTextField(
        value = noteText,
        onValueChange = onNoteChanged,
        label = { Text(lm.t("ResultNote")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onCalculate) { Text(lm.t("Calculate")) }
        // Save stays disabled until the caller reports through canSave that there is something to
        // save. Calculate is always enabled.
        Button(onClick = onSave, enabled = canSave) { Text(lm.t("SaveResult")) }
    }
    if (resultText.isNotEmpty()) Text(resultText, fontWeight = FontWeight.Bold, color = Color(0xFF0F766E))
    if (statusText.isNotEmpty()) {
        // Any text other than these two localized strings counts as an error, including an empty
        // translation of either one.
        val ok = statusText == lm.t("CalculationDone") || statusText == lm.t("ResultSaved")
        Text(statusText, color = if (ok) Color(0xFF166534) else Color(0xFFB91C1C))
    }
}
