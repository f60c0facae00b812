/*
 * Keeps every editor field in its own remembered state, fills those states once from the database
 * when formulaId is set, and lets the keypad panel, lookup fields and variable cards write into
 * them directly. Two effects keep derived values current: the load effect sets the fields, the
 * lookup arrays and the preview, and the variables effect regenerates the symbol description and
 * the preview. save reads the states only when Save is pressed. It stops at the first failed check
 * with a message in error; otherwise it builds the password hash and lookup JSON and calls onSave.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.altevel.FormulasRepository
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.LocalizationManager
import cn.altevel.service.LookupTableService
import cn.altevel.service.PasswordHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds a formula (formulaId null) or edits the stored one: name, result name, expression with keypad
 * and preview, unit, type (normal, one-input or two-input lookup with its X/Y/Z arrays and Z grid),
 * description, symbol description, variables and the password lock. Save validates the input and hands
 * it to [onSave] (name, result name, expression, unit, type, lookupData, description, symbol
 * description, hidden, password hash, variables); a blank password on an already locked formula keeps
 * [existingPasswordHash]. Cancel calls [onCancel].
 */
@Composable
fun FormulaEditorScreen(
    categoryId: Int,
    formulaId: Int?,
    existingVariables: List<FormulaVariableEntity>,
    existingPasswordHash: String?,
    onSave: (String, String, String, String, Int, String, String, String, Boolean, String?, List<VariableEditItem>) -> Unit,
    onCancel: () -> Unit
) {
    val ctx = LocalizationManager
    val name = remember { mutableStateOf("") }
    val resultName = remember { mutableStateOf("") }
    val expression = remember { mutableStateOf(TextFieldValue("")) }
    val unit = remember { mutableStateOf("") }
    val formulaType = remember { mutableStateOf(0) }
    val lookupX = remember { mutableStateOf("") }
    val lookupY = remember { mutableStateOf("") }
    val lookupZ = remember { mutableStateOf("") }
    val lookupGrid = remember { mutableStateOf<List<List<String>>>(emptyList()) }
    val description = remember { mutableStateOf("") }
    val symbolDescription = remember { mutableStateOf("") }
    val symbolAuto = remember { mutableStateOf(true) }
    // Seeded from existingVariables only on first composition; defaults go through numberText so
    // 2.0 shows as "2", and a null default becomes an empty field.
    val variables = remember {
        mutableStateOf(existingVariables.map {
            VariableEditItem(it.name, it.displayName, it.unit, it.defaultValue?.let(::numberText) ?: "", it.description)
        })
    }
    val hidden = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val previewText = remember { mutableStateOf("") }
    val previewColor = remember { mutableStateOf(Color(0xFF0F766E)) }
    val error = remember { mutableStateOf("") }

    // Keyed on formulaId; the elvis ends the effect for a new formula (null id) or a null result,
    // leaving the fields empty. The database read runs on Dispatchers.IO, and the states are set
    // back on the effect's own context.
    LaunchedEffect(formulaId) {
        val f = formulaId?.let { id -> withContext(Dispatchers.IO) { FormulasRepository.database.formulaDao().getById(id) } }
            ?: return@LaunchedEffect
        name.value = f.name
        resultName.value = f.resultName
        expression.value = TextFieldValue(f.expression)
        unit.value = f.unit
        formulaType.value = f.formulaType
        description.value = f.description
        symbolDescription.value = f.symbolDescription
        // Stays generated when the stored text is blank or equals what symbolText makes from the
        // current variables, so a hand-written description is not overwritten by the effect below.
        symbolAuto.value = f.symbolDescription.isBlank() || f.symbolDescription == symbolText(variables.value)
        hidden.value = f.isHidden
        // When parse gives null the lookup fields stay empty. The Z values are laid out again so
        // the text shows one line per Y row.
        LookupTableService.parse(f.lookupData)?.let { t ->
            lookupX.value = t.x.orEmpty().joinToString(", ") { numberText(it) }
            lookupY.value = t.y.orEmpty().joinToString(", ") { numberText(it) }
            val rebuilt = rebuildLookupGrid(lookupX.value, lookupY.value, t.z.orEmpty().joinToString(", ") { numberText(it) })
            lookupZ.value = rebuilt.first
            lookupGrid.value = rebuilt.second
        }
        // The loaded expression is previewed with the seeded variable defaults.
        updatePreview(f.expression, variables.value, FormulaEditorPreviewSetter(previewText, previewColor))
    }
    // Variable edits refresh the preview (defaults) and, while it is still generated, the symbol text.
    LaunchedEffect(variables.value, symbolAuto.value) {
        // Runs again when symbolAuto turns back on, so the generated text returns at once.
        if (symbolAuto.value) symbolDescription.value = symbolText(variables.value)
        updatePreview(expression.value.text, variables.value, FormulaEditorPreviewSetter(previewText, previewColor))
    }

    fun save() {
        // Only variable names are trimmed here; the checks below and onSave both see the trimmed
        // names.
        val items = variables.value.map { it.copy(name = it.name.trim()) }
        val names = items.map { it.name }
        val type = formulaType.value
        val badName = names.firstOrNull { !isVariableName(it) }
        // groupBy keeps first-seen order, so for names [a, b, a] the reported duplicate is a.
        val duplicate = names.groupBy { it }.entries.firstOrNull { it.value.size > 1 }?.key
        // A hidden formula with an existing hash and both password fields empty keeps its hash
        // without retyping; typing in either field means a new password must pass the checks.
        val keepHash = hidden.value && password.value.isEmpty() && confirm.value.isEmpty() && existingPasswordHash != null
        error.value = when {
            name.value.isBlank() -> ctx.t("FormulaNameRequired")
            // Only a normal formula needs an expression; the lookup types may be saved with it
            // blank.
            type == 0 && expression.value.text.isBlank() -> ctx.t("ExpressionRequired")
            items.isEmpty() -> ctx.t("VariableRequired")
            badName != null -> ctx.format("InvalidVariableName", badName)
            duplicate != null -> ctx.format("DuplicateVariableName", duplicate)
            // The password checks run only for a hidden formula getting a new password, in this
            // order: empty, shorter than 4 (for example "abc"), then a mismatch with the confirm
            // field.
            !hidden.value || keepHash -> ""
            password.value.isEmpty() -> ctx.t("PasswordRequired")
            password.value.length < 4 -> ctx.t("PasswordTooShort")
            password.value != confirm.value -> ctx.t("PasswordMismatch")
            else -> ""
        }
        if (error.value.isNotEmpty()) return
        val hash = when {
            // Clearing the hide box saves a null hash even if one existed.
            !hidden.value -> null
            keepHash -> existingPasswordHash
            else -> PasswordHelper.hash(password.value)
        }
        // Tokens that are not numbers are left out; a table whose sizes do not match gives "LookupNotFound".
        fun numbers(text: String) = lookupTokens(text).mapNotNull { it.toDoubleOrNull() }
        // A normal formula stores empty lookupData even if array text was typed; a one-input table
        // passes no Y values, which encode leaves out.
        val lookupData = if (type == 0) "" else
            LookupTableService.encode(numbers(lookupX.value), if (type == 2) numbers(lookupY.value) else emptyList(), numbers(lookupZ.value))
        onSave(
            name.value.trim(), resultName.value.trim(), expression.value.text.trim(), unit.value.trim(), type, lookupData,
            description.value.trim(), symbolDescription.value.trim(), hidden.value, hash, items
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(ctx.t("FormulaEditorTitle"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        EditorField(name.value, { name.value = it }, ctx.t("Name"), Modifier.fillMaxWidth())
        EditorField(resultName.value, { resultName.value = it }, ctx.t("ResultName"), Modifier.fillMaxWidth())
        Text(ctx.t("FormulaType"), fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The list index is the stored formulaType, so the order must stay NormalFormula,
            // Lookup2D, Lookup3D for 0, 1 and 2.
            listOf("NormalFormula", "Lookup2D", "Lookup3D").forEachIndexed { i, key ->
                Row(
                    Modifier.selectable(formulaType.value == i, role = Role.RadioButton) { formulaType.value = i },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so the selectable row handles the click and the whole row is
                    // the touch target.
                    RadioButton(selected = formulaType.value == i, onClick = null)
                    Text(ctx.t(key), fontSize = 13.sp)
                }
            }
        }
        if (formulaType.value == 0) {
            FormulaEditorPanel(expression, variables, previewText, previewColor, ctx)
        } else {
            Text(ctx.t("LookupArrayHint"), fontSize = 12.sp, color = Color(0xFF475569))
            // The Z row width depends on the X count, so each X edit re-lays out the Z text and
            // the grid.
            EditorField(lookupX.value, { s ->
                lookupX.value = s
                val rebuilt = rebuildLookupGrid(s, lookupY.value, lookupZ.value)
                lookupZ.value = rebuilt.first
                lookupGrid.value = rebuilt.second
            }, ctx.t("LookupXArray"), Modifier.fillMaxWidth())
            if (formulaType.value == 2) FormulaEditorLookupYContent(ctx, lookupY, lookupX, lookupZ, lookupGrid)
            // A Z edit refreshes only the grid; the Z text stays as typed.
            EditorField(lookupZ.value, { s ->
                lookupZ.value = s
                lookupGrid.value = rebuildLookupGrid(lookupX.value, lookupY.value, s).second
            }, ctx.t("LookupZArray"), Modifier.fillMaxWidth(), singleLine = false)
            // Only the two-input type shows the grid; the X and Y texts are split again here for
            // the header and the row labels.
            if (formulaType.value == 2) LookupGridTable(ctx, lookupTokens(lookupX.value), lookupTokens(lookupY.value), lookupGrid.value)
        }
        FormulaEditorUnitField(unit, ctx)
        FormulaEditorDescriptionField(description, ctx)
        FormulaEditorSymbolDescriptionField(symbolDescription, symbolAuto, ctx)

        Text(ctx.t("Variables"), fontWeight = FontWeight.Bold)
        variables.value.forEachIndexed { index, vi ->
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // Each card receives its index and the shared states it writes back into.
                VariableEditItemContent(vi, index, ctx, variables, expression, previewText, previewColor)
            }
        }
        // A new variable starts with an empty name, which save rejects through isVariableName
        // until it is filled in.
        OutlinedButton(onClick = { variables.value = variables.value + VariableEditItem(name = "") }) { Text(ctx.t("AddVariable")) }

        // toggleable together with a null onCheckedChange makes the whole row switch hidden.
        Row(
            Modifier.toggleable(hidden.value, role = Role.Checkbox) { hidden.value = it },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = hidden.value, onCheckedChange = null)
            Text(ctx.t("HideFormula"))
        }
        // The password texts stay in state while the box is cleared; save uses them only when
        // hidden is set.
        if (hidden.value) {
            EditorField(password.value, { password.value = it }, ctx.t("Password"), Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation())
            EditorField(confirm.value, { confirm.value = it }, ctx.t("ConfirmPassword"), Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation())
        }

        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { save() }) { Text(ctx.t("Save")) }
            OutlinedButton(onClick = onCancel) { Text(ctx.t("Cancel")) }
        }
    }
}

/** The Z grid as a read-only table: a header row of X values, then one row per Y value ("Lookup3DHint"). */
@Composable
private fun LookupGridTable(ctx: LocalizationManager, xs: List<String>, ys: List<String>, grid: List<List<String>>) {
    Text(ctx.t("Lookup3DHint"), fontSize = 12.sp, color = Color(0xFF475569))
    // Fixed 64 dp cells keep the header, the labels and the values in aligned columns.
    val cell = Modifier.width(64.dp)
    Column {
        // The header starts with an empty corner cell above the Y labels.
        Row { (listOf("") + xs).forEach { Text(it, cell, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp) } }
        grid.forEachIndexed { i, row ->
            Row {
                // A row without a matching Y token gets an empty label.
                Text(ys.getOrElse(i) { "" }, cell, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                row.forEach { Text(it, cell, fontFamily = FontFamily.Monospace, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * True for a name the evaluator reads as one variable: a letter or '_' first, then letters, digits and
 * '_', optionally continued by ",part" runs of the same characters (the GB/T names such as "q,in,l").
 */
private fun isVariableName(name: String): Boolean =
    name.isNotEmpty() && (name[0].isLetter() || name[0] == '_') &&
        name.split(',').all { part -> part.isNotEmpty() && part.all { it.isLetterOrDigit() || it == '_' } }

/** The generated symbol description: one "name: description (unit)" line per named variable. */
private fun symbolText(items: List<VariableEditItem>): String =
    items.filter { it.name.isNotBlank() }.joinToString("\n") { v ->
        v.name.trim() + (if (v.description.isNotBlank()) ": " + v.description.trim() else "") +
            (if (v.unit.isNotBlank()) " (" + v.unit.trim() + ")" else "")
    }

/** A table or default number as typed: whole values without ".0". */
private fun numberText(d: Double): String =
    if (d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e15) d.toLong().toString() else d.toString()
