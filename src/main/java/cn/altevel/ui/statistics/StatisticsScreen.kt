/*
 * Builds the statistics tab, where every input and result lives in a remembered MutableState
 * holder owned by StatisticsScreen. The screen passes those holders to top-level helpers such as
 * runCalculation, saveCurrentData and OverwriteButton, which write into them directly;
 * recomposition then shows the new values. Data flows from the X/Y text through parseData and
 * StatisticsEngine into statsX, statsY, fitResult, dataXs and dataYs, which feed the results card,
 * ScatterPlot and the PDF export. Saving is a two-step exchange: pendingPlanName swaps the save
 * dialog for the name-taken dialog. Loading copies a stored entry into the inputs and clears the
 * old results.
 */
package cn.altevel.ui.statistics

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.altevel.service.LocalizationManager
import cn.altevel.service.PdfReportGenerator
import cn.altevel.service.StatData
import cn.altevel.service.StatDataStore
import cn.altevel.service.StatisticsEngine
import cn.altevel.service.StatisticsEngine.FitType
import cn.altevel.ui.common.AboutDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Statistics tab: X/Y data, fit options, Calculate, the datasets' statistics, the fit with its
 * scatter plot, the saved data sets of StatDataStore and the PDF export. The saved list is read
 * each time the tab becomes [active], so entries brought in by a plan database import show.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun StatisticsScreen(active: Boolean) {
    val manager = LocalizationManager
    val context = LocalContext.current
    // The PDF write is launched in this scope, so it is cancelled if the screen leaves composition
    // before the write finishes.
    val scope = rememberCoroutineScope()
    // These are holders rather than delegated vars because the holder objects themselves are
    // handed to runCalculation, saveCurrentData and OverwriteButton, which assign to them.
    val xText = remember { mutableStateOf("") }
    val yText = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val statsX = remember { mutableStateOf<StatisticsEngine.DatasetStats?>(null) }
    val statsY = remember { mutableStateOf<StatisticsEngine.DatasetStats?>(null) }
    val fitResult = remember { mutableStateOf<StatisticsEngine.FitResult?>(null) }
    // These keep the parsed numbers of the last valid calculation and are never cleared. They are
    // only read while statsX and statsY are set, and runCalculation always sets both right after
    // assigning them, so the shown numbers always match the shown statistics.
    val dataXs = remember { mutableStateOf<List<Double>>(emptyList()) }
    val dataYs = remember { mutableStateOf<List<Double>>(emptyList()) }
    val fitType = remember { mutableStateOf(FitType.Linear) }
    // Degree and window stay as text so the field can hold partial input. runCalculation falls
    // back to 2 and 3 when either does not parse as an Int.
    val degreeText = remember { mutableStateOf("2") }
    val windowText = remember { mutableStateOf("3") }
    val dataName = remember { mutableStateOf("") }
    val saveMessage = remember { mutableStateOf("") }
    // Read on the main thread each time the tab is opened, like the saves below, so a save can
    // never race a late load; a hidden tab needs no list.
    val savedData = remember { mutableStateOf(emptyList<StatData>()) }
    // Keyed on active, so the effect restarts on every switch. Only a switch to true reloads;
    // switching away leaves the last list as it is.
    LaunchedEffect(active) { if (active) savedData.value = StatDataStore.load(context) }
    // While this is non-null, the name-taken dialog is shown and the save dialog is hidden. It is
    // cleared by a completed save or by Rename.
    val pendingPlanName = remember { mutableStateOf<String?>(null) }
    // This is the name of the last loaded or saved entry. It seeds the save dialog's name and
    // titles the PDF and its suggested file name; null falls back to "UntitledPlan".
    val currentDataName = remember { mutableStateOf<String?>(null) }
    // True only after loading a built-in entry; it shows the copy hint in the save dialog, and the
    // next save resets it.
    val loadedBuiltin = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    // This is the entry waiting for delete confirmation; non-null shows the delete dialog.
    var deleting by remember { mutableStateOf<StatData?>(null) }
    var showAbout by remember { mutableStateOf(false) }

    // Writes the report of the shown results to the document the user picked.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val sx = statsX.value
        val sy = statsY.value
        if (uri == null || sx == null || sy == null) return@rememberLauncherForActivityResult
        // Building and writing the report run on the IO dispatcher. The resulting message is
        // assigned on the main thread once withContext returns, and any exception becomes the
        // "PdfExportFailed" text instead of escaping.
        scope.launch {
            saveMessage.value = withContext(Dispatchers.IO) {
                try {
                    val bytes = PdfReportGenerator.generateStatisticsPdf(
                        currentDataName.value ?: manager.t("UntitledPlan"), dataXs.value, dataYs.value, sx, sy, fitResult.value
                    )
                    // use closes the stream even when write throws.
                    context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                    // The message shows the uri's last path segment, or the whole uri when it has
                    // none.
                    manager.format("PdfSavedTo", uri.lastPathSegment ?: uri.toString())
                } catch (e: Exception) {
                    manager.format("PdfExportFailed", e.message ?: e.javaClass.simpleName)
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(manager.t("StatsTitle"), color = Color.White, fontWeight = FontWeight.Bold) },
                actions = { IconButton(onClick = { showAbout = true }) { StatisticsInfoIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0F766E),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(manager.t("FitType"), fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per FitType entry. The label key is "Fit" plus the enum name,
                        // for example Linear -> "FitLinear"; the same key scheme labels saved
                        // entries in the list.
                        FitType.entries.forEach { t ->
                            FilterChip(selected = fitType.value == t, onClick = { fitType.value = t }, label = { Text(manager.t("Fit${t.name}")) })
                        }
                    }
                    // Degree and window matter only to their own fit type.
                    val numberKeys = KeyboardOptions(keyboardType = KeyboardType.Number)
                    // A hidden field keeps its text, so switching back to its fit type shows the
                    // earlier value.
                    if (fitType.value == FitType.Polynomial) {
                        OutlinedTextField(degreeText.value, { degreeText.value = it }, label = { Text(manager.t("PolynomialDegree")) },
                            keyboardOptions = numberKeys, modifier = Modifier.fillMaxWidth())
                    }
                    if (fitType.value == FitType.MovingAverage) {
                        OutlinedTextField(windowText.value, { windowText.value = it }, label = { Text(manager.t("MovingAverageWindow")) },
                            keyboardOptions = numberKeys, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // The input card receives the same state holders that runCalculation takes.
                StatisticsInputColumn(manager, xText, yText, error, statsX, statsY, fitResult, dataXs, dataYs, fitType, degreeText, windowText)
            }
            // Errors show only while non-empty; runCalculation writes "" after a successful fit.
            if (error.value.isNotEmpty()) Text(error.value, color = Color(0xFFB91C1C), fontSize = 14.sp)
            val sx = statsX.value
            val sy = statsY.value
            // The card appears only when both statistics exist. fitResult can still be null here
            // when the engine threw, so the statistics show without a fit section.
            if (sx != null && sy != null) {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(manager.t("DatasetStats"), fontWeight = FontWeight.Bold)
                        Row {
                            StatsColumn(manager.t("DataX"), sx, Modifier.weight(1f))
                            StatsColumn(manager.t("DataY"), sy, Modifier.weight(1f))
                        }
                        fitResult.value?.let { fit ->
                            Text(manager.t("FitResult"), fontWeight = FontWeight.Bold)
                            Text("${manager.t("Formula")}: ${fit.formula}", color = Color(0xFF0F766E), fontFamily = FontFamily.Monospace)
                            // Each key is both the localization key of the label and the name of
                            // the fit value it shows.
                            listOf("R2" to fit.r2, "Correlation" to fit.pearsonR, "RMSE" to fit.rmse, "SSE" to fit.sse).forEach { (k, v) ->
                                Text("${manager.t(k)}: ${fmt(v)}", fontSize = 13.sp)
                            }
                            // This counts the residuals in the fit result, and every residual is
                            // then listed in full on one line.
                            Text("${manager.t("ResidualCount")}: ${fit.residuals.size}", fontSize = 13.sp)
                            Text("${manager.t("Residuals")}: ${fit.residuals.joinToString(", ") { fmt(it) }}", fontSize = 13.sp)
                        }
                        Text(manager.t("ScatterPlot"), fontWeight = FontWeight.Bold)
                        // A null fit draws only the data points.
                        ScatterPlot(dataXs.value, dataYs.value, fitResult.value)
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(manager.t("StatPlans"), fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The name field starts from the current name, so saving a loaded or
                        // earlier-saved entry again leads to the name-taken prompt for that entry.
                        Button(onClick = { dataName.value = currentDataName.value ?: ""; showSaveDialog.value = true }) {
                            Text(manager.t("SaveStatData"))
                        }
                        // Export is enabled only while results exist. The suggested file name is
                        // the current name plus ".pdf", for example "Data1.pdf".
                        OutlinedButton(enabled = sx != null, onClick = {
                            pdfLauncher.launch("${currentDataName.value ?: manager.t("UntitledPlan")}.pdf")
                        }) { Text(manager.t("ExportPdf")) }
                    }
                    if (saveMessage.value.isNotEmpty()) Text(saveMessage.value, color = Color(0xFF0F766E), fontSize = 13.sp)
                    if (savedData.value.isEmpty()) Text(manager.t("NoStatData"), color = Color(0xFF475569), fontSize = 13.sp)
                    savedData.value.forEach { d ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, fontWeight = FontWeight.Bold)
                                // builtin is compared with == true, so a null builtin counts as a
                                // custom entry.
                                val builtinTag = if (d.builtin == true) " · ${manager.t("PlanBuiltin")}" else ""
                                Text(manager.t("Fit${d.fitType}") + builtinTag, color = Color(0xFF475569), fontSize = 12.sp)
                            }
                            TextButton(onClick = {
                                // Loading replaces the inputs; results of the old data are cleared.
                                xText.value = d.xData; yText.value = d.yData
                                fitType.value = FitType.entries.firstOrNull { it.name == d.fitType } ?: FitType.Linear
                                degreeText.value = d.degree; windowText.value = d.window
                                currentDataName.value = d.name; loadedBuiltin.value = d.builtin == true
                                statsX.value = null; statsY.value = null; fitResult.value = null; error.value = ""
                            }) { Text(manager.t("SolverLoad")) }
                            // Built-in entries, as the store marks them, cannot be deleted.
                            if (d.builtin != true) TextButton(onClick = { deleting = d }) { Text(manager.t("Delete")) }
                        }
                    }
                }
            }
        }
    }

    // The save dialog hides while a name is pending, but showSaveDialog stays true. Rename, which
    // only clears pendingPlanName, therefore brings the save dialog back with the typed name still
    // in place.
    if (showSaveDialog.value && pendingPlanName.value == null) {
        AlertDialog(
            onDismissRequest = { showSaveDialog.value = false },
            title = { Text(manager.t("SaveStatData")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (loadedBuiltin.value) Text(manager.t("PlanBuiltinHint"), fontSize = 13.sp)
                    OutlinedTextField(dataName.value, { dataName.value = it }, label = { Text(manager.t("StatDataName")) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    saveCurrentData(manager, context, dataName, saveMessage, savedData, pendingPlanName, xText, yText, fitType, degreeText, windowText, currentDataName, loadedBuiltin, showSaveDialog)
                }) { Text(manager.t("Ok")) }
            },
            dismissButton = { TextButton(onClick = { showSaveDialog.value = false }) { Text(manager.t("Cancel")) } }
        )
    }
    // A taken name: Overwrite saves over it, Rename goes back to the name field.
    if (pendingPlanName.value != null) {
        // Both dismissing and Rename clear pendingPlanName only. Overwrite calls saveCurrentData
        // again with that name pending, which passes its check and replaces the entry.
        AlertDialog(
            onDismissRequest = { pendingPlanName.value = null },
            title = { Text(pendingPlanName.value ?: "") },
            text = { Text(manager.t("StepPlanNameExists")) },
            confirmButton = {
                OverwriteButton(manager, context, dataName, saveMessage, savedData, pendingPlanName, xText, yText, fitType, degreeText, windowText, currentDataName, loadedBuiltin, showSaveDialog)
            },
            dismissButton = { TextButton(onClick = { pendingPlanName.value = null }) { RenameButtonLabel(manager) } }
        )
    }
    // Deletion matches by id, so another entry with the same name stays. The store is written
    // before the state, just as in saveCurrentData.
    deleting?.let { d ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(manager.t("ConfirmDelete")) },
            text = { Text(manager.format("ConfirmDeletePlan", d.name)) },
            confirmButton = {
                TextButton(onClick = {
                    val list = savedData.value.filter { it.id != d.id }
                    StatDataStore.save(context, list)
                    savedData.value = list
                    deleting = null
                }) { Text(manager.t("Delete")) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(manager.t("Cancel")) } }
        )
    }
    // The About dialog closes through its callback, which resets showAbout.
    if (showAbout) AboutDialog { showAbout = false }
}

/** Label of the X data field: the accepted separators. */
internal fun xLabel(manager: LocalizationManager): @Composable () -> Unit = { Text(manager.t("DataHint")) }

/** Label of the Y data field: the accepted separators. */
internal fun yLabel(manager: LocalizationManager): @Composable () -> Unit = { Text(manager.t("DataHint")) }

/** Text of the Calculate button. */
@Composable
internal fun calculateLabel(manager: LocalizationManager) {
    // The Calculate button's text is a single localized string.
    Text(manager.t("Calculate"))
}

/** Splits on commas (ASCII or full-width), semicolons and whitespace; null when a part is not a number. */
private fun parseData(text: String): List<Double>? =
    text.split(Regex("[,，;；\\s]+")).filter { it.isNotEmpty() }.map { it.toDoubleOrNull() ?: return null }

/**
 * Parses X and Y, then fills the statistics of both and the fit of the chosen type. Unequal
 * lengths, fewer than two values or a non-number -> "InvalidData"; an engine error -> "FitError".
 * A blank or bad degree / window falls back to 2 / 3.
 */
internal fun runCalculation(
    manager: LocalizationManager,
    xText: MutableState<String>,
    yText: MutableState<String>,
    error: MutableState<String>,
    statsX: MutableState<StatisticsEngine.DatasetStats?>,
    statsY: MutableState<StatisticsEngine.DatasetStats?>,
    fitResult: MutableState<StatisticsEngine.FitResult?>,
    dataXs: MutableState<List<Double>>,
    dataYs: MutableState<List<Double>>,
    fitType: MutableState<FitType>,
    degreeText: MutableState<String>,
    windowText: MutableState<String>
) {
    // Results are cleared first, so invalid input never leaves stale results on screen.
    statsX.value = null; statsY.value = null; fitResult.value = null
    // For example, "1, 2；3" parses to [1.0, 2.0, 3.0]. Empty text splits to [""], which the filter
    // drops, so it gives an empty list and fails the size check below.
    val xs = parseData(xText.value)
    val ys = parseData(yText.value)
    // Both lists must be equal in length and hold at least two values. X "1 2 3" with Y "4 5"
    // fails here with "InvalidData".
    if (xs == null || ys == null || xs.size != ys.size || xs.size < 2) {
        error.value = manager.t("InvalidData")
        return
    }
    // The numbers are stored only after validation, which keeps xs and ys the same length for
    // ScatterPlot.
    dataXs.value = xs; dataYs.value = ys
    statsX.value = StatisticsEngine.computeStats(xs)
    statsY.value = StatisticsEngine.computeStats(ys)
    // The error text is the value of the try: "" on success. On an exception fitResult stays null
    // from the top, while statsX and statsY stay set. For example, degree "abc" becomes 2 rather
    // than an error.
    error.value = try {
        fitResult.value = StatisticsEngine.fit(
            xs, ys, fitType.value,
            degreeText.value.trim().toIntOrNull() ?: 2, windowText.value.trim().toIntOrNull() ?: 3
        )
        ""
    } catch (e: Exception) {
        manager.format("FitError", e.message ?: e.javaClass.simpleName)
    }
}

/**
 * Saves the current inputs under dataName (blank -> "UntitledPlan") through StatDataStore. A name
 * taken by a custom entry first sets pendingPlanName, which asks Overwrite / Rename; a second call
 * with that name pending replaces the entry, keeping its id. Built-in entries are never replaced:
 * saving under a built-in's name stores a custom copy with "PlanCopySuffix".
 */
internal fun saveCurrentData(
    manager: LocalizationManager,
    context: Context,
    dataName: MutableState<String>,
    saveMessage: MutableState<String>,
    savedData: MutableState<List<StatData>>,
    pendingPlanName: MutableState<String?>,
    xText: MutableState<String>,
    yText: MutableState<String>,
    fitType: MutableState<FitType>,
    degreeText: MutableState<String>,
    windowText: MutableState<String>,
    currentDataName: MutableState<String?>,
    loadedBuiltin: MutableState<Boolean>,
    showSaveDialog: MutableState<Boolean>
) {
    // The name is trimmed, and a blank name becomes the localized "UntitledPlan".
    val typed = dataName.value.trim().ifEmpty { manager.t("UntitledPlan") }
    // For example, with a built-in "Demo" stored, typing "Demo" saves as "Demo" plus the copy
    // suffix. The suffix is added only once, so an existing copy with that name goes through the
    // name-taken check below.
    val name = if (savedData.value.any { it.name == typed && it.builtin == true }) typed + manager.t("PlanCopySuffix") else typed
    // Only custom entries can be overwritten, because built-ins are excluded from this match.
    val existing = savedData.value.firstOrNull { it.name == name && it.builtin != true }
    // The first call with a taken name only records it and returns. The second call finds
    // pendingPlanName equal to name and falls through to replace the entry.
    if (existing != null && pendingPlanName.value != name) {
        pendingPlanName.value = name
        return
    }
    // An overwrite reuses the old id, so the delete-by-id and replace-by-id lookups still find the
    // entry. A new entry takes the current time in milliseconds as its id.
    val entry = StatData(
        existing?.id ?: System.currentTimeMillis(), name, xText.value, yText.value,
        fitType.value.name, degreeText.value, windowText.value
    )
    // Replacing by map keeps the entry's position in the list, while a new entry goes to the end.
    val list = if (existing != null) savedData.value.map { if (it.id == existing.id) entry else it } else savedData.value + entry
    // The store is written first, and the state then takes the same list, so the shown list
    // matches what was saved.
    StatDataStore.save(context, list)
    savedData.value = list
    // The saved entry becomes current and is always custom, and clearing pendingPlanName together
    // with showSaveDialog closes whichever dialog was open.
    currentDataName.value = name
    loadedBuiltin.value = false
    pendingPlanName.value = null
    showSaveDialog.value = false
    saveMessage.value = manager.t("SolverPlanSaved")
}

/** One dataset's statistics, one line each. */
@Composable
private fun StatsColumn(title: String, s: StatisticsEngine.DatasetStats, modifier: Modifier) {
    val m = LocalizationManager
    Column(modifier) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Text("${m.t("Count")}: ${s.count}", fontSize = 12.sp)
        // Each key localizes its label and is paired with the matching DatasetStats value, which
        // is formatted by fmt.
        listOf(
            "Mean" to s.mean, "Variance" to s.variance, "SampleVariance" to s.sampleVariance, "StdDev" to s.stdDev,
            "Min" to s.min, "Max" to s.max, "Median" to s.median, "Sum" to s.sum
        ).forEach { (k, v) -> Text("${m.t(k)}: ${fmt(v)}", fontSize = 12.sp) }
    }
}

/** The data points and, when present, the fitted curve, scaled to fill the box. */
@Composable
private fun ScatterPlot(xs: List<Double>, ys: List<Double>, fit: StatisticsEngine.FitResult?) {
    // Curve points whose y is NaN or infinite are dropped so they cannot break min and max or the
    // path. Only y is checked.
    val curve = fit?.curve.orEmpty().filter { it.second.isFinite() }
    // The bounds cover both the data and the curve, so neither is drawn outside the box.
    val allX = xs + curve.map { it.first }
    val allY = ys + curve.map { it.second }
    // With no data and no curve there is nothing to scale, so nothing is drawn.
    if (allX.isEmpty()) return
    val minX = allX.min()
    val minY = allY.min()
    // A zero range is widened by 1 so that all-equal values do not divide by zero.
    val spanX = (allX.max() - minX).takeIf { it > 0 } ?: 1.0
    // For example, if every y is 5, spanY becomes 1 and each point maps to (5 - 5) / 1 = 0, which
    // puts it on the bottom axis.
    val spanY = (allY.max() - minY).takeIf { it > 0 } ?: 1.0
    val axis = MaterialTheme.colorScheme.outline
    val line = MaterialTheme.colorScheme.primary
    val point = MaterialTheme.colorScheme.secondary
    Canvas(Modifier.fillMaxWidth().height(220.dp)) {
        val pad = 12.dp.toPx()
        // This maps minX to pad and minX + spanX to width - pad. With pad 30 px and width 330, an
        // x halfway through the span lands at 30 + 0.5 * 270 = 165.
        fun px(x: Double) = pad + ((x - minX) / spanX * (size.width - 2 * pad)).toFloat()
        // Canvas y grows downward, so minY maps to the bottom (height - pad) and larger values
        // rise.
        fun py(y: Double) = size.height - pad - ((y - minY) / spanY * (size.height - 2 * pad)).toFloat()
        // The axes are drawn as the left and bottom edges of the padded area, not through zero.
        drawLine(axis, Offset(pad, pad), Offset(pad, size.height - pad))
        drawLine(axis, Offset(pad, size.height - pad), Offset(size.width - pad, size.height - pad))
        // A path needs at least two points to be visible.
        if (curve.size > 1) {
            val path = Path()
            curve.forEachIndexed { i, (x, y) -> if (i == 0) path.moveTo(px(x), py(y)) else path.lineTo(px(x), py(y)) }
            drawPath(path, line, style = Stroke(2.dp.toPx()))
        }
        // Points are drawn after the curve so they sit on top. Indexing ys by xs.indices relies on
        // both lists having the same length, which runCalculation checks before storing them.
        xs.indices.forEach { drawCircle(point, 4.dp.toPx(), Offset(px(xs[it]), py(ys[it]))) }
    }
}

/** Six significant digits without trailing zeros: 1.0 -> "1", 0.333333333 -> "0.333333"; below 1e-12 -> "0". */
private fun fmt(v: Double): String {
    // NaN and both infinities print as "NaN".
    if (!v.isFinite()) return "NaN"
    // Near-zero values print as "0" instead of in exponent form.
    if (kotlin.math.abs(v) < 1e-12) return "0"
    // Locale.US keeps '.' as the decimal separator whatever the device locale. %.6g switches to
    // exponent form for large or tiny values, for example 1234567.0 -> "1.23457e+06".
    val s = String.format(Locale.US, "%.6g", v)
    // Trailing zeros are trimmed only without an exponent: "2.50000" -> "2.5" and "100.000" ->
    // "100". Output like "1.23457e+06" is left alone, since trimming there would change the
    // digits.
    return if ('.' in s && 'e' !in s) s.trimEnd('0').trimEnd('.') else s
}
