/*
 * Lets the user chain formulas from the current dataset into numbered steps, fill in their inputs,
 * add final expressions, and compute everything with StepCalculator. The user first picks a
 * category, which loads that category's visible formulas. Adding a formula appends a step that
 * gets the first free symbol. Calculating stores a StepCalcResult whose error also becomes the
 * status line. Plans are saved, overwritten, loaded and deleted as whole lists in
 * StepCalcPlanStore, keyed by the current database name, and a PDF export recalculates before
 * writing the report on the IO dispatcher. Each dialog is shown exactly while its remembered state
 * variable is non-null.
 */
package cn.altevel.ui.stepcalc

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.altevel.FormulasRepository
import cn.altevel.data.seed.Gbt26281Initializer
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StepCalcPlan
import cn.altevel.service.StepCalcPlanStore
import cn.altevel.service.StepFormulaRef
import cn.altevel.service.StepPdfItem
import cn.altevel.service.StepPdfReportGenerator
import java.io.IOException
import java.math.BigDecimal
import java.math.MathContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One final expression over the step symbols, with its display name and unit. */
private data class FinalExpr(val expression: String = "", val name: String = "", val unit: String = "")

/** Up to eight significant digits without trailing zeros, e.g. 100.0 gives "100". */
private fun fmt(v: Double): String =
    if (v.isNaN() || v.isInfinite()) v.toString()
    else BigDecimal(v).round(MathContext(8)).stripTrailingZeros().toPlainString()

/** Builds the screen's step from a formula row, its variables and the step's symbol and inputs. */
private fun stepItem(f: FormulaEntity, vars: List<FormulaVariableEntity>, symbol: String, values: Map<String, String>) =
    StepItem(symbol, f.id, f.name, f.resultName, f.unit, f.expression, f.formulaType, f.lookupData, vars, values)

/** All categories of the current dataset as a tree, each level indented by two spaces. */
private suspend fun loadCategoryItems(): List<StepCategoryItem> = withContext(Dispatchers.IO) {
    /**
     * Grouping by parentId puts the root categories under the null key, so the walk below can
     * start from null.
     */
    val byParent = FormulasRepository.database.categoryDao().getAll().groupBy { it.parentId }
    val out = mutableListOf<StepCategoryItem>()
    /**
     * This is a depth-first walk, so each category is followed directly by its whole subtree: a
     * root "A" with child "B" gives "A", then "  B", and then the next root.
     */
    fun add(parentId: Int?, depth: Int) {
        byParent[parentId].orEmpty().forEach {
            out += StepCategoryItem(it.id, it.name, "  ".repeat(depth) + it.name)
            add(it.id, depth + 1)
        }
    }
    add(null, 0)
    out
}

/** The plan's steps with their formulas read from the current dataset; a step whose formula is gone is left out. */
private suspend fun loadPlanSteps(plan: StepCalcPlan): List<StepItem> = withContext(Dispatchers.IO) {
    val db = FormulasRepository.database
    // Surviving steps keep their saved symbols and values; they are not renumbered when a step is
    // dropped.
    plan.steps.mapNotNull { ref ->
        val f = db.formulaDao().getById(ref.formulaId) ?: return@mapNotNull null
        stepItem(f, db.formulaVariableDao().getByFormulaId(f.id), ref.symbol, ref.values.orEmpty())
    }
}

/** A button showing [label] that opens a menu of [items]; [onOpen] runs on each opening. */
@Composable
private fun <T> Picker(label: String, items: List<T>, text: (T) -> String, onOpen: () -> Unit = {}, onPick: (T) -> Unit) {
    // Each Picker keeps its own open flag, so the category and formula menus open independently.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // onOpen runs before the menu opens, so the category picker starts a reload on every
        // opening; the menu shows the old list until that coroutine replaces it.
        OutlinedButton(onClick = { onOpen(); open = true }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu is closed before onPick runs, so a pick never leaves the menu expanded.
            items.forEach { DropdownMenuItem(text = { Text(text(it)) }, onClick = { open = false; onPick(it) }) }
        }
    }
}

/**
 * Tab 4: step calculation. Steps take formulas of the current dataset (symbols a, b, ... as
 * Gbt26281Initializer.symbolForIndex names them) with inputs as numbers or expressions over the
 * symbols, final expressions combine the symbols (StepCalculator). Plans are kept per dataset in
 * StepCalcPlanStore (save with overwrite / rename, load, delete), and the plan with its results is
 * exported as PDF (StepPdfReportGenerator) to a document the user picks.
 */
@Composable
fun StepCalcScreen() {
    // A function reference, used like a function call for every localized label.
    val t = LocalizationManager::t
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var categories by remember { mutableStateOf(emptyList<StepCategoryItem>()) }
    var category by remember { mutableStateOf<StepCategoryItem?>(null) }
    var formulas by remember { mutableStateOf(emptyList<FormulaEntity>()) }
    var formula by remember { mutableStateOf<FormulaEntity?>(null) }
    // State lists let replacing an element (steps[i] = copy) trigger recomposition; steps are
    // always replaced through copy, never mutated in place.
    val steps = remember { mutableStateListOf<StepItem>() }
    val finals = remember { mutableStateListOf<FinalExpr>() }
    var result by remember { mutableStateOf<StepCalcResult?>(null) }
    var status by remember { mutableStateOf("") }
    var planName by remember { mutableStateOf("") }
    var saveName by remember { mutableStateOf<String?>(null) }      // non-null: save dialog open
    var conflict by remember { mutableStateOf<StepCalcPlan?>(null) } // plan whose name is taken
    var plans by remember { mutableStateOf<List<StepCalcPlan>?>(null) } // non-null: plan list open
    // Non-null while the delete confirmation is shown on top of the plan list.
    var pendingDelete by remember { mutableStateOf<StepCalcPlan?>(null) }

    // LaunchedEffect(Unit) runs this once when the screen enters composition; later reloads come
    // from the category picker's onOpen.
    fun refreshCategories() = scope.launch { categories = loadCategoryItems() }
    LaunchedEffect(Unit) { refreshCategories() }
    // The steps are copied into a plain list before calculating, and the result's error becomes
    // the status, which lets the status text pick the error colour by comparing the two strings.
    fun calculate(): StepCalcResult =
        StepCalculator.calculate(steps.toList(), finals.map { it.expression }).also {
            result = it
            status = it.error ?: ""
        }
    // The finals are flattened into three parallel lists (expressions, names, units), so that
    // index i in each list describes the same final expression.
    fun currentPlan(id: Long, name: String, nameEn: String? = null) = StepCalcPlan(
        id, name, steps.map { StepFormulaRef(it.symbol, it.formulaId, it.formulaName, it.values) },
        finals.map { it.expression }, finals.map { it.name }, finals.map { it.unit }, nameEn
    )
    // Overwriting keeps the existing plan's id, names and place in the list.
    fun save(name: String, overwrite: StepCalcPlan?) {
        // The whole plan list of the current dataset is read, changed and written back in one go.
        val dbName = DatabaseManager.getCurrentDbName()
        val all = StepCalcPlanStore.load(context, dbName)
        // When overwriting, the typed name is ignored and the existing plan's id, name and English
        // name are reused; a new plan takes the current time in milliseconds as its id.
        val plan = overwrite?.let { currentPlan(it.id, it.name, it.nameEn) } ?: currentPlan(System.currentTimeMillis(), name)
        // An overwrite replaces the entry with the matching id in place; a new plan is appended at
        // the end.
        StepCalcPlanStore.save(context, dbName, if (overwrite != null) all.map { if (it.id == plan.id) plan else it } else all + plan)
        planName = plan.localizedName()
        status = t("SolverPlanSaved")
    }

    // The uri is null when the user cancels the document picker, and then nothing is exported.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Recalculating here makes the PDF match the inputs as they are now, and it also refreshes
        // the results shown on screen.
        val r = calculate()
        // Each step's results and its parallel input lists are captured on the main thread before
        // the background work starts.
        val items = steps.map { s ->
            StepPdfItem(
                s.symbol, s.formulaName, s.resultName, s.resultUnit, s.expression, s.variables.map { it.name },
                s.variables.map { it.displayName.ifBlank { it.description } }, s.variables.map { it.unit }, s.values,
                r.stepResults[s.symbol]
            )
        }
        val title = planName.ifBlank { t("UntitledPlan") }
        scope.launch {
            // The status takes the value of the try expression: a success message, or the failure
            // message from the catch.
            status = try {
                withContext(Dispatchers.IO) {
                    val bytes = StepPdfReportGenerator.generate(
                        title, items, finals.map { it.expression }, finals.map { it.name }, finals.map { it.unit },
                        r.finalResults.map { it ?: Double.NaN }
                    )
                    // openOutputStream can return null; turning that into an IOException sends the
                    // case to the failure message.
                    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException(uri.toString())
                }
                // The last path segment is shown when the uri has one, otherwise the whole uri.
                LocalizationManager.format("PdfSavedTo", uri.lastPathSegment ?: uri.toString())
            } catch (e: Exception) {
                LocalizationManager.format("PdfExportFailed", e.message ?: e.toString())
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).testTag("StepCalcScreen")) {
        Text(t("StepCalcTitle"), style = MaterialTheme.typography.titleLarge)
        if (planName.isNotBlank()) Text("${t("StepPlanName")}: $planName", color = MaterialTheme.colorScheme.primary)
        Row {
            // Opening the save dialog prefills it with the current plan name, or with the
            // localized untitled default.
            TextButton(onClick = { saveName = planName.ifBlank { t("UntitledPlan") } }) { Text(t("StepSavePlan")) }
            // The plan list is read from the store on the click itself, so the dialog always shows
            // what is stored for the current dataset.
            TextButton(onClick = { plans = StepCalcPlanStore.load(context, DatabaseManager.getCurrentDbName()) }) { Text(t("StepPlans")) }
            // The suggested file name follows the same rule as the PDF title: the plan name, or
            // the untitled default.
            TextButton(onClick = { pdfLauncher.launch("${planName.ifBlank { t("UntitledPlan") }}.pdf") }) { Text(t("ExportStepPdf")) }
        }

        // Pick a formula and add it as the next step.
        Picker(category?.name ?: t("StepSelectCategory"), categories, { it.displayName }, { refreshCategories() }) { c ->
            category = c
            // The previous formula belongs to the old category, so it is cleared until the new
            // list arrives.
            formula = null
            scope.launch {
                // Hidden formulas are filtered out after the query, so they can never be added as
                // steps.
                formulas = withContext(Dispatchers.IO) {
                    FormulasRepository.database.formulaDao().getByCategoryId(c.id).filter { !it.isHidden }
                }
            }
        }
        if (category != null) {
            // Until the query returns, formulas still holds the previous category's list (empty on
            // the first pick, which shows the no-formulas label).
            Picker(formula?.name ?: t(if (formulas.isEmpty()) "StepNoFormulas" else "StepSelectFormula"), formulas, { it.name }) { formula = it }
        }
        Button(enabled = formula != null, onClick = {
            val f = formula ?: return@Button
            scope.launch {
                val vars = withContext(Dispatchers.IO) { FormulasRepository.database.formulaVariableDao().getByFormulaId(f.id) }
                // Only the symbols in use right now count, so symbols freed by removed steps are
                // reused.
                val used = steps.map { it.symbol }.toSet()
                // This takes the lowest index whose symbol is free: if the symbols for indexes 0
                // and 2 are taken, the new step gets the symbol for index 1.
                val symbol = generateSequence(0) { it + 1 }.map { Gbt26281Initializer.symbolForIndex(it) }.first { it !in used }
                // Each input starts from its variable's default value formatted with fmt (100.0
                // shows as "100"), or empty when there is no default.
                steps += stepItem(f, vars, symbol, vars.associate { v -> v.name to (v.defaultValue?.let(::fmt) ?: "") })
            }
        }) { Text(t("StepAddFormula")) }

        // The index i is captured by the callbacks; after a removal the list recomposes, so every
        // card gets its new index.
        steps.forEachIndexed { i, s ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${s.symbol}: ${s.formulaName} → ${s.resultName.ifBlank { s.formulaName }} ${s.resultUnit}",
                            Modifier.weight(1f), fontWeight = FontWeight.Bold
                        )
                        // The old result may refer to the removed symbol, so it is dropped until
                        // the next calculation.
                        TextButton(onClick = { steps.removeAt(i); result = null }) { Text(t("StepRemove")) }
                    }
                    s.variables.forEach { v ->
                        OutlinedTextField(
                            value = s.values[v.name] ?: "",
                            onValueChange = { steps[i] = steps[i].copy(values = steps[i].values + (v.name to it)) },
                            label = { Text("${v.displayName.ifBlank { v.name }} (${v.name}) ${v.unit}".trim()) },
                            placeholder = { Text(t("StepInputHint")) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // The final expressions are edited like the steps: each field replaces finals[i] with a
        // copy.
        finals.forEachIndexed { i, f ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(8.dp)) {
                    OutlinedTextField(f.expression, { finals[i] = finals[i].copy(expression = it) }, Modifier.fillMaxWidth(),
                        label = { Text(t("StepExpression")) }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(f.name, { finals[i] = finals[i].copy(name = it) }, Modifier.weight(1f),
                            label = { Text(t("ResultName")) }, singleLine = true)
                        OutlinedTextField(f.unit, { finals[i] = finals[i].copy(unit = it) }, Modifier.weight(1f),
                            label = { Text(t("Unit")) }, singleLine = true)
                        // The result indexes finals by position, so removing one clears the result
                        // instead of leaving values shifted onto the wrong expressions.
                        TextButton(onClick = { finals.removeAt(i); result = null }) { Text(t("StepRemove")) }
                    }
                }
            }
        }
        Row {
            // A new final starts blank and gets a value only after the next calculation.
            OutlinedButton(onClick = { finals += FinalExpr() }) { Text(t("StepAddExpression")) }
            // Calculating is enabled only when there is at least one step, though final
            // expressions may be empty.
            Button(onClick = { calculate() }, enabled = steps.isNotEmpty(), modifier = Modifier.padding(start = 8.dp)) {
                Text(t("StepCalculate"))
            }
        }

        if (status.isNotBlank()) {
            // The error colour is used only when the status is exactly the last result's error;
            // save and export messages show in the primary colour.
            Text(status, color = if (result?.error == status) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        }
        // Intermediate values are listed in step order, and a step without an entry in stepResults
        // is skipped.
        result?.let { r ->
            Text(t("StepIntermediate"), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            steps.forEach { s ->
                r.stepResults[s.symbol]?.let { Text("${s.symbol} = ${fmt(it)} ${s.resultUnit}".trim()) }
            }
            if (finals.isNotEmpty()) Text(t("StepFinalResult"), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            // getOrNull skips finals added after the last calculation, and a null value skips a
            // final that failed to evaluate.
            finals.forEachIndexed { i, f ->
                r.finalResults.getOrNull(i)?.let {
                    // An unnamed final is labelled by its 1-based position, e.g. the second one as
                    // the final-result label followed by 2.
                    Text("${f.name.ifBlank { "${t("StepFinalResult")} ${i + 1}" }} = ${fmt(it)} ${f.unit}".trim())
                }
            }
        }
    }

    // saveName is both the dialog flag and the text being edited; setting it to null closes the
    // dialog.
    saveName?.let { name ->
        AlertDialog(
            onDismissRequest = { saveName = null },
            title = { Text(t("StepSavePlan")) },
            text = {
                Column {
                    OutlinedTextField(name, { saveName = it }, label = { Text(t("StepPlanName")) }, singleLine = true)
                    // The warning and the disabled OK button both follow the same blank check, so
                    // a blank name can never be saved.
                    if (name.isBlank()) Text(t("PlanNameRequired"), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    val n = name.trim()
                    val existing = StepCalcPlanStore.load(context, DatabaseManager.getCurrentDbName())
                        .firstOrNull { it.name == n || it.localizedName() == n }
                    saveName = null
                    if (existing != null) conflict = existing else save(n, null)
                }) { Text(t("Ok")) }
            },
            dismissButton = { TextButton(onClick = { saveName = null }) { Text(t("Cancel")) } }
        )
    }
    // Overwrite saves under the existing plan's own name and id; Rename reopens the save dialog
    // prefilled with that plan's localized name.
    conflict?.let { plan ->
        AlertDialog(
            onDismissRequest = { conflict = null },
            text = { Text(t("StepPlanNameExists")) },
            confirmButton = { TextButton(onClick = { conflict = null; save(plan.name, plan) }) { Text(t("Overwrite")) } },
            dismissButton = { TextButton(onClick = { conflict = null; saveName = plan.localizedName() }) { Text(t("Rename")) } }
        )
    }
    // The list is the snapshot taken when the dialog opened, or the list written back after a
    // delete.
    plans?.let { list ->
        AlertDialog(
            onDismissRequest = { plans = null },
            title = { Text(t("StepPlans")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (list.isEmpty()) Text(t("StepNoPlans"))
                    list.forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Picking a plan closes the list first, then loads its steps from the
                            // database in the background.
                            Text(p.localizedName(), Modifier.weight(1f).padding(vertical = 8.dp).clickable {
                                plans = null
                                scope.launch {
                                    val loaded = loadPlanSteps(p)
                                    // Steps are replaced as a whole, so no step from the previous
                                    // plan stays mixed in.
                                    steps.clear(); steps += loaded
                                    finals.clear()
                                    // A null names or units list, or one shorter than the
                                    // expressions, gives empty strings for the missing entries.
                                    p.expressions.forEachIndexed { i, e ->
                                        finals += FinalExpr(e, p.expressionNames.orEmpty().getOrElse(i) { "" }, p.expressionUnits.orEmpty().getOrElse(i) { "" })
                                    }
                                    planName = p.localizedName()
                                    // The old result belongs to the previous plan, so it is
                                    // cleared together with the status.
                                    result = null
                                    status = ""
                                }
                            })
                            // Deleting only opens the confirmation; the list stays open underneath
                            // it.
                            TextButton(onClick = { pendingDelete = p }) { Text(t("Delete")) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { plans = null }) { Text(t("Close")) } }
        )
    }
    // The delete reads the store again and filters by id, then shows the remaining plans in the
    // still-open list.
    pendingDelete?.let { plan ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            text = { Text(LocalizationManager.format("ConfirmDeletePlan", plan.localizedName())) },
            confirmButton = {
                TextButton(onClick = {
                    val dbName = DatabaseManager.getCurrentDbName()
                    val rest = StepCalcPlanStore.load(context, dbName).filter { it.id != plan.id }
                    StepCalcPlanStore.save(context, dbName, rest)
                    pendingDelete = null
                    plans = rest
                }) { Text(t("Delete")) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text(t("Cancel")) } }
        )
    }
}
