/*
 * Single-screen optimisation solver. The objective, goal, method, precision, variables, constants,
 * constraints and note are kept as remembered Compose state, and every action reads that state at
 * the moment it runs. Solve first converts the texts into a SolverEngine request through
 * buildRequest, which rejects bad numbers and bad constant names before anything starts. It then
 * solves in the screen's coroutine scope and adds a log line naming any unused constants. Plans
 * are stored as one list through SolverPlanStore. Every load, save and delete of that list runs on
 * planIo, so no two read-modify-write steps can interleave. The PDF export builds a
 * SolverPdfReport from the same state and writes it to a document chosen through the system
 * picker.
 */
package cn.altevel.ui.solver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import cn.altevel.service.LocalizationManager
import cn.altevel.service.SolverEngine
import cn.altevel.service.SolverEngine.Goal
import cn.altevel.service.SolverEngine.Method
import cn.altevel.service.SolverPdfConstant
import cn.altevel.service.SolverPdfConstraint
import cn.altevel.service.SolverPdfReport
import cn.altevel.service.SolverPdfReportGenerator
import cn.altevel.service.SolverPdfVariable
import cn.altevel.service.SolverPlan
import cn.altevel.service.SolverPlanConstant
import cn.altevel.service.SolverPlanConstraint
import cn.altevel.service.SolverPlanStore
import cn.altevel.service.SolverPlanVariable
import cn.altevel.ui.common.SavedPlanUi

/** Label keys of the goals and methods, in the order the screen lists them. */
private val goalKeys = linkedMapOf(Goal.Max to "SolverMax", Goal.Min to "SolverMin", Goal.Target to "SolverTarget")
/**
 * report() uses getValue on these maps, so every Goal and Method the screen can select needs an
 * entry here, or it throws.
 */
private val methodKeys = linkedMapOf(
    Method.GRGNonlinear to "SolverGRG", Method.SimplexLP to "SolverSimplexLP", Method.Evolutionary to "SolverEvolutionary"
)
/**
 * A constant name must start with a letter or underscore, followed only by letters, digits or
 * underscores. For example, "k_1" passes and "1k" fails.
 */
private val identifier = Regex("^[A-Za-z_][A-Za-z0-9_]*$")

/** Plan reads and writes run one at a time, in the order they were started. */
@OptIn(ExperimentalCoroutinesApi::class)
private val planIo = Dispatchers.IO.limitedParallelism(1)

/**
 * Tab 2: optimisation solver. Edits objective, goal, method, precision, variables, known constants,
 * constraints and plan note; Solve runs SolverEngine and shows message, values, objective,
 * iterations and logs; plans are saved, listed, loaded and deleted through SolverPlanStore; the
 * report is exported as PDF to a document the user picks.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SolverScreen() {
    val lm = LocalizationManager
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending solve or plan write is then abandoned.
    val scope = rememberCoroutineScope()
    var objective by remember { mutableStateOf("") }
    var goal by remember { mutableStateOf(Goal.Max) }
    var target by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(Method.GRGNonlinear) }
    // Precision starts as text for 1e-6. buildRequest accepts it only if it parses to a finite
    // number above zero.
    var precision by remember { mutableStateOf("0.000001") }
    var note by remember { mutableStateOf("") }
    // variables and constants are held as MutableState objects rather than delegated properties.
    // The editor composables receive the state itself and write their changes back into it.
    val variables = remember { mutableStateOf(listOf(SolverVariableItem("x", "0", "0", "10"))) }
    val constants = remember { mutableStateOf(listOf<SolverConstantItem>()) }
    // Constraints are edited only in this screen, so a plain delegated list is enough. Each edit
    // assigns a new list.
    var constraints by remember { mutableStateOf(listOf<ConstraintItem>()) }
    // Index of the constraint whose operator menu is open, where -1 means none. At most one menu
    // can be open at a time.
    var opMenu by remember { mutableStateOf(-1) }
    // Null means no result card is shown. Loading a plan or a failed validation resets it to null.
    var result by remember { mutableStateOf<SolverEngine.SolverResult?>(null) }
    var solving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // The loaded plan: its name prefills the save dialog, and a built-in one is saved as a copy.
    var current by remember { mutableStateOf<SolverPlan?>(null) }
    // Non-null while the plan list dialog is shown. refreshPlans and a confirmed delete set it,
    // and closing the dialog or loading a plan clears it.
    var plans by remember { mutableStateOf<List<SolverPlan>?>(null) }
    // Non-null while the save dialog is shown. It also holds the name being typed, prefilled by
    // the Save button or by save-as.
    var saveName by remember { mutableStateOf<String?>(null) }
    // Set only by OK with a blank name, and reset whenever the save dialog is opened.
    var saveError by remember { mutableStateOf(false) }
    // A plan waiting for delete confirmation. A non-null value shows the confirm dialog.
    var deleting by remember { mutableStateOf<SolverPlan?>(null) }

    // Builds lines such as "x: length" for the variables that have a note. Both the on-screen list
    // and the PDF note use them.
    fun meanings() = variables.value.filter { it.note.isNotBlank() }.map { "${it.name}: ${it.note}" }

    // Replaces every edited field with the plan's values, so any unsaved edits are lost.
    fun load(plan: SolverPlan) {
        objective = plan.objective
        // Goal and method are matched by enum name, ignoring case. An unknown name falls back to
        // Max or GRGNonlinear instead of failing.
        goal = Goal.entries.firstOrNull { it.name.equals(plan.goal, true) } ?: Goal.Max
        method = Method.entries.firstOrNull { it.name.equals(plan.method, true) } ?: Method.GRGNonlinear
        precision = plan.precision
        target = plan.targetValue
        // Optional plan fields become empty strings, so plans stored without them still load.
        note = plan.note.orEmpty()
        variables.value = plan.variables.map { SolverVariableItem(it.name, it.initial, it.min, it.max, it.integer, it.note.orEmpty()) }
        constants.value = plan.constants.orEmpty().map { SolverConstantItem(it.name, it.value, it.unit.orEmpty(), it.note.orEmpty()) }
        constraints = plan.constraints.map { ConstraintItem(it.left, it.op, it.right) }
        current = plan
        // Clears the previous result and message, so nothing from before the load stays on screen.
        result = null
        message = ""
    }

    fun solve() {
        // Validation runs synchronously before any coroutine starts. On failure its message is
        // shown, solving stays false and no request is sent.
        val request = try {
            buildRequest(objective, goal, target, method, precision, variables.value, constants.value, constraints)
        } catch (e: IllegalArgumentException) {
            result = null
            message = e.message.orEmpty()
            return
        }
        message = ""
        // solving is set before the coroutine is launched and reset only after the result is
        // stored, which keeps the Solve button disabled for the whole run.
        solving = true
        scope.launch {
            // The result is computed from the request built above, so edits made while solving do
            // not affect this run.
            val solved = SolverEngine.solve(request)
            // For example, with constants k and g and an objective that mentions only k, unused is
            // ["g"]. The names are added as one extra log line, joined with "、".
            val unused = unusedConstants(request)
            result = if (unused.isEmpty()) solved
            else solved.copy(logs = solved.logs + lm.format("SolverConstantUnused", unused.joinToString("、")))
            solving = false
        }
    }

    // The whole load, merge and save runs as one block on planIo, so it cannot interleave with
    // another save or a delete.
    fun savePlan(name: String) {
        scope.launch {
            val saved = withContext(planIo) {
                val list = SolverPlanStore.load(context)
                // A custom plan of the same name is overwritten; a built-in one is never replaced.
                val existing = list.firstOrNull { it.name == name && it.builtin != true }
                // The id reuses the id of the custom plan being overwritten, or else takes the
                // largest stored id plus 1. For example, ids 1, 2 and 5 give 6, and an empty store
                // gives 1.
                val plan = SolverPlan(
                    existing?.id ?: ((list.maxOfOrNull { it.id } ?: 0L) + 1), name, objective, goal.name,
                    method.name, precision, target,
                    variables.value.map { SolverPlanVariable(it.name, it.initial, it.min, it.max, it.integer, it.note) },
                    constraints.map { SolverPlanConstraint(it.left, it.op, it.right) },
                    note, constants.value.map { SolverPlanConstant(it.name, it.value, it.unit, it.note) }, builtin = false
                )
                // The entry is replaced by identity with the one found above, so only that single
                // entry changes.
                val updated = if (existing != null) list.map { if (it === existing) plan else it } else list + plan
                SolverPlanStore.save(context, updated)
                plan
            }
            // The saved custom plan becomes current. After saving a copy of a built-in plan, the
            // next save overwrites this copy and not the built-in one.
            current = saved
            message = lm.t("SolverPlanSaved")
        }
    }

    fun refreshPlans() {
        // Because it runs on planIo, the load waits for any pending save or delete. The non-null
        // list then opens the dialog.
        scope.launch { plans = withContext(planIo) { SolverPlanStore.load(context) } }
    }

    fun report(): SolverPdfReport {
        val r = result
        // The note holds the plan note first, then the meanings heading and its lines if there are
        // any, with blank entries dropped. For example, an empty note with one meaning gives
        // exactly two lines.
        val noteText = (listOf(note) + meanings().let { if (it.isEmpty()) it else listOf(lm.t("SolverVariableMeanings")) + it })
            .filter { it.isNotBlank() }.joinToString("\n")
        // A NaN objective becomes null, and the target is included only for Goal.Target. With no
        // result yet, the result fields are empty and the iteration count is 0.
        return SolverPdfReport(
            current?.name.orEmpty(), objective, lm.t(goalKeys.getValue(goal)), lm.t(methodKeys.getValue(method)), precision,
            if (goal == Goal.Target) target else "", noteText,
            constants.value.map { SolverPdfConstant(it.name, it.value, it.unit, it.note) },
            variables.value.map { SolverPdfVariable(it.name, it.initial, it.min, it.max, it.integer) },
            constraints.map { SolverPdfConstraint(it.left, it.op, it.right) },
            r?.message.orEmpty(), r?.values?.map { (name, value) -> name to fmt(value) }.orEmpty(),
            r?.objective?.takeIf { !it.isNaN() }?.let(::fmt), r?.iterations ?: 0, r?.logs.orEmpty()
        )
    }

    // Opens the system create-document picker for a PDF. A null uri means the user cancelled, and
    // then the message stays unchanged.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        uri?.let {
            message = try {
                // The report is built when the file has been picked, from the state at that
                // moment, and both generation and writing happen inside this result callback.
                val bytes = SolverPdfReportGenerator.generate(report())
                // If openOutputStream returns null, the !! throws, and the catch below reports it
                // like any other failure.
                context.contentResolver.openOutputStream(it)!!.use { out -> out.write(bytes) }
                lm.format("PdfSavedTo", it.toString())
            } catch (e: Exception) {
                // The failure message uses the exception's message, or its class name when the
                // message is null.
                lm.format("PdfExportFailed", e.message ?: e.javaClass.simpleName)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(lm.t("SolverTitle"), color = Color.White, fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F766E), titleContentColor = Color.White)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)
                .testTag("SolverScreen"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SolverField(objective, { objective = it }, lm.t("SolverObjective"), Modifier.fillMaxWidth(), lm.t("SolverExpressionExample"))
                    Text(lm.t("SolverGoal"), fontWeight = FontWeight.Bold)
                    FlowRow { goalKeys.forEach { (g, key) -> Choice(lm.t(key), goal == g) { goal = g } } }
                    // The target field appears only for Goal.Target. Its text is kept when the
                    // goal changes, but buildRequest ignores it for other goals.
                    if (goal == Goal.Target) SolverField(target, { target = it }, lm.t("SolverTarget"), Modifier.fillMaxWidth())
                    Text(lm.t("SolverMethod"), fontWeight = FontWeight.Bold)
                    FlowRow { methodKeys.forEach { (m, key) -> Choice(lm.t(key), method == m) { method = m } } }
                    SolverField(precision, { precision = it }, lm.t("SolverPrecision"), Modifier.fillMaxWidth())
                }
            }

            Text(lm.t("SolverVariables"), fontWeight = FontWeight.Bold)
            variables.value.forEachIndexed { index, item ->
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // The editor receives the MutableState itself and writes its changes straight
                    // into variables.
                    SolverVariableContent(item, index, lm, variables)
                }
            }
            // New variables start with a blank name. buildRequest trims variable names but does
            // not check them.
            OutlinedButton(onClick = { variables.value = variables.value + SolverVariableItem("", "0", "0", "10") }) {
                SolverAddVariableLabel(lm)
            }

            Text(lm.t("SolverConstants"), fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                SolverInfoIcon()
                Spacer(Modifier.width(6.dp))
                Text(lm.t("SolverConstantsHint"), fontSize = 12.sp)
            }
            constants.value.forEachIndexed { index, item ->
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // Like the variable editor, this editor writes its changes straight into the
                    // constants state.
                    SolverConstantEditor(item, index, lm, constants)
                }
            }
            // A blank constant row is skipped by buildRequest until it gets a name or a value.
            OutlinedButton(onClick = { constants.value = constants.value + SolverConstantItem() }) { SolverAddConstantLabel(lm) }

            Text(lm.t("SolverConstraints"), fontWeight = FontWeight.Bold)
            Text(lm.t("SolverConstraintExample"), fontSize = 12.sp)
            constraints.forEachIndexed { index, c ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each edit replaces only the constraint at this index through replaceAt,
                    // leaving the other rows untouched.
                    SolverField(c.left, { v -> constraints = constraints.replaceAt(index) { it.copy(left = v) } }, lm.t("Expression"), Modifier.weight(1f))
                    Box {
                        OutlinedButton(onClick = { opMenu = index }) { Text(c.op) }
                        // Only the row whose index equals opMenu expands its menu. Dismissing the
                        // menu resets opMenu to -1.
                        DropdownMenu(expanded = opMenu == index, onDismissRequest = { opMenu = -1 }) {
                            // The choices are SolverEngine.allowedOps, and picking one also closes
                            // the menu.
                            SolverEngine.allowedOps.forEach { op ->
                                DropdownMenuItem(text = { Text(op) }, onClick = {
                                    constraints = constraints.replaceAt(index) { it.copy(op = op) }
                                    opMenu = -1
                                })
                            }
                        }
                    }
                    // int and bin constrain the left side alone, so they have no right side.
                    if (c.op == "int" || c.op == "bin") Spacer(Modifier.weight(1f))
                    else SolverField(c.right, { v -> constraints = constraints.replaceAt(index) { it.copy(right = v) } }, lm.t("Expression"), Modifier.weight(1f))
                    // Removing a row by index shifts every later row down by one.
                    IconButton(onClick = { constraints = constraints.filterIndexed { i, _ -> i != index } }) {
                        Icon(Icons.Default.Delete, contentDescription = lm.t("Delete"), tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // New constraints take ConstraintItem's defaults. A row with both sides blank is
            // dropped from the request.
            TextButton(onClick = { constraints = constraints + ConstraintItem() }) { Text(lm.t("SolverAddConstraint")) }

            OutlinedTextField(
                value = note, onValueChange = { note = it }, label = { Text(lm.t("SolverPlanNote")) },
                placeholder = { Text(lm.t("SolverPlanNoteHint"), fontSize = 12.sp) }, modifier = Modifier.fillMaxWidth()
            )
            // Recomputed on every composition from the current variable notes, so it always
            // matches the variable cards above.
            val meaningLines = meanings()
            if (meaningLines.isNotEmpty()) {
                Text(lm.t("SolverVariableMeanings"), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                meaningLines.forEach { Text(it, fontSize = 12.sp) }
            }

            // The Solve button is disabled only while solving is true.
            Button(onClick = { solve() }, enabled = !solving, modifier = Modifier.fillMaxWidth()) {
                Text(lm.t("Solve"), fontWeight = FontWeight.Bold)
            }
            Text(lm.t("SolverPlans"), fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Prefills the save dialog. With no plan loaded the name is empty, and for a
                // built-in plan it is the name plus the copy suffix. Otherwise it is the plan's
                // own name, and saving under that name overwrites the plan.
                OutlinedButton(onClick = {
                    val plan = current
                    saveError = false
                    saveName = if (plan == null) "" else if (plan.builtin == true) plan.name + lm.t("PlanCopySuffix") else plan.name
                }) { Text(lm.t("SolverSavePlan")) }
                // The list loads in the background, and the dialog opens when it arrives.
                OutlinedButton(onClick = { refreshPlans() }) { Text(lm.t("PlanListTitle")) }
                // The suggested file name is the current plan's name plus ".pdf", or "solver.pdf"
                // when no plan is loaded.
                OutlinedButton(onClick = { pdfLauncher.launch((current?.name ?: "solver") + ".pdf") }) { Text(lm.t("ExportPdf")) }
            }
            // Shown whenever a built-in plan is current, as a reminder that saving creates a copy.
            if (current?.builtin == true) Text(lm.t("PlanBuiltinHint"), fontSize = 12.sp)
            if (message.isNotEmpty()) Text(message, fontWeight = FontWeight.Bold)
            // The result card appears only after a solve has stored a result. Loading a plan
            // removes it.
            result?.let { ResultCard(it) }
        }
    }

    // The save dialog is shown while saveName is non-null, and the text being typed lives in
    // saveName itself.
    saveName?.let { name ->
        val builtin = current?.builtin == true
        AlertDialog(
            onDismissRequest = { saveName = null },
            title = { Text(lm.t("PlanSaveTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (builtin) Text(lm.t("PlanBuiltinHint"), fontSize = 12.sp)
                    // Each edit writes back into saveName, so the confirm button reads the latest
                    // text. A blank name sets saveError and keeps the dialog open. Any other name
                    // closes the dialog first and then saves the trimmed name.
                    SolverField(name, { saveName = it }, lm.t("SolverPlanName"), Modifier.fillMaxWidth())
                    if (saveError) Text(lm.t("PlanNameRequired"), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (name.isBlank()) saveError = true else { saveName = null; savePlan(name.trim()) }
                }) { Text(lm.t(if (builtin) "PlanSaveAsCustom" else "Ok")) }
            },
            dismissButton = { TextButton(onClick = { saveName = null }) { Text(lm.t("Cancel")) } }
        )
    }

    // Each stored plan is mapped to callbacks. Loading closes the dialog first. With auto set,
    // solve() runs right after load(), so it reads the freshly loaded state.
    plans?.let { list ->
        SolverPlansDialog(list.map { p ->
            SavedPlanUi(
                p.id, p.name, p.objective, p.builtin == true,
                onLoad = { auto -> plans = null; load(p); if (auto) solve() },
                onDelete = { deleting = p },
                onSaveAs = if (p.builtin == true) {
                    { plans = null; load(p); saveError = false; saveName = p.name + lm.t("PlanCopySuffix") }
                } else null
            )
        }) { plans = null }
    }

    // Confirm closes the dialog and clears current if it is the plan being deleted. It then
    // rewrites the store on planIo.
    deleting?.let { plan ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(lm.t("ConfirmDelete")) },
            text = { Text(lm.format("ConfirmDeletePlan", plan.name)) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    if (current === plan) current = null
                    scope.launch {
                        plans = withContext(planIo) {
                            // Removes the entries that match both id and name. The remaining list
                            // is saved and also assigned to plans, which shows the plan dialog
                            // with the new list.
                            val left = SolverPlanStore.load(context).filterNot { it.id == plan.id && it.name == plan.name }
                            SolverPlanStore.save(context, left)
                            left
                        }
                    }
                }) { Text(lm.t("Delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(lm.t("Cancel")) } }
        )
    }
}

/** A radio button with its label; the whole row selects. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row handles the clicks. The RadioButton gets a null onClick, so it only shows the state
    // and the row acts as one selectable item.
    Row(Modifier.selectable(selected, onClick = onClick).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label, fontSize = 13.sp)
    }
}

/** Shows the solver's message, each variable's value, the objective, the iterations and the logs. */
@Composable
private fun ResultCard(result: SolverEngine.SolverResult) {
    val lm = LocalizationManager
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(lm.t("SolverResult"), fontWeight = FontWeight.Bold)
            // The message is coloured by success, independently of whether any values follow.
            Text(result.message, color = if (result.success) Color(0xFF166534) else MaterialTheme.colorScheme.error)
            // Values are printed through fmt, so for example 3.0 shows as "3" and 2.5 as "2.5".
            result.values.forEach { (name, value) -> Text("$name = ${fmt(value)}", color = Color(0xFF0F766E)) }
            // A NaN objective hides its line entirely.
            if (!result.objective.isNaN()) Text("${lm.t("SolverObjectiveValue")}: ${fmt(result.objective)}")
            Text("${lm.t("SolverIterations")}: ${result.iterations}", fontSize = 12.sp)
            if (result.logs.isNotEmpty()) {
                Text(lm.t("SolverLogs"), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                result.logs.forEach { Text(it, fontSize = 12.sp) }
            }
        }
    }
}

/** Whole numbers without ".0", others as Kotlin prints them. */
private fun fmt(value: Double): String =
    if (value == Math.rint(value) && kotlin.math.abs(value) < 1e15) value.toLong().toString() else value.toString()

/**
 * Builds the engine request from the screen's texts. Throws IllegalArgumentException with
 * "SolverInvalidInput" for a number that does not parse (or a precision not above zero) and with
 * "SolverConstantInvalid" for constant names that are not identifiers or repeat. Blank constant
 * and constraint rows are skipped.
 */
private fun buildRequest(
    objective: String, goal: Goal, target: String, method: Method, precision: String,
    variables: List<SolverVariableItem>, constants: List<SolverConstantItem>, constraints: List<ConstraintItem>
): SolverEngine.SolverRequest {
    // Every number error carries this same localized message, whichever field caused it.
    val invalid = LocalizationManager.t("SolverInvalidInput")
    // num trims the text, parses it and rejects NaN and infinity. For example, " 2.5 " gives 2.5,
    // while "1e400" parses to infinity and throws.
    fun num(text: String) = text.trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException(invalid)
    // A constant row counts once it has a name or a value. A value without a name is kept, so it
    // is reported as "?" below.
    val filled = constants.filter { it.name.isNotBlank() || it.value.isNotBlank() }
    val names = filled.map { it.name.trim() }
    // A name fails if it is not an identifier or if it appeared earlier in the list. For example,
    // the names ["a", "a", "1b"] report the second "a" and "1b".
    val bad = names.filterIndexed { i, name -> !name.matches(identifier) || names.indexOf(name) != i }
    if (bad.isNotEmpty()) {
        throw IllegalArgumentException(LocalizationManager.format("SolverConstantInvalid", bad.joinToString("、") { it.ifEmpty { "?" } }))
    }
    // Precision is checked only after the constants, so bad constant names are always reported
    // before bad numbers.
    val step = num(precision)
    if (step <= 0.0) throw IllegalArgumentException(invalid)
    // Variable numbers are parsed in order, and the first bad one throws. A constraint with both
    // sides blank is dropped, so an int or bin row needs its left side filled in. Constant values
    // stay as trimmed text for the engine.
    return SolverEngine.SolverRequest(
        expression = objective.trim(),
        goal = goal,
        target = if (goal == Goal.Target) num(target) else null,
        variables = variables.map { SolverEngine.SolverVariable(it.name.trim(), num(it.initial), num(it.min), num(it.max), it.integer) },
        constraints = constraints.filter { it.left.isNotBlank() || it.right.isNotBlank() }
            .map { SolverEngine.SolverConstraint(it.left.trim(), it.op, it.right.trim()) },
        method = method,
        precision = step,
        constants = filled.associate { it.name.trim() to it.value.trim() }
    )
}

/** Names of constants that neither the objective, a constraint nor another constant mentions. */
private fun unusedConstants(request: SolverEngine.SolverRequest): List<String> {
    // The objective and both sides of every constraint are always searched. The other constants'
    // values are added for each name below.
    val texts = listOf(request.expression) + request.constraints.flatMap { listOf(it.left, it.right) }
    // A name counts as used only as a whole word, with no letter, digit or underscore directly
    // before or after it. For example, "k" is found in "2*k+1" but not in "kx".
    return request.constants.keys.filter { name ->
        val word = Regex("(?<![A-Za-z0-9_])" + Regex.escape(name) + "(?![A-Za-z0-9_])")
        (texts + request.constants.filterKeys { it != name }.values).none { word.containsMatchIn(it) }
    }
}
