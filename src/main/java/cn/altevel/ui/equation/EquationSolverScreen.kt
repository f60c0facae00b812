/*
 * Builds a screen where the user picks an equation category from a dropdown, types its
 * coefficients into text fields and presses a button to get solutions from EquationSolver. All
 * screen state lives in remembered Compose state inside EquationSolverScreen: the chosen category,
 * a map of raw field text keyed by coefficient name, the latest result, and two flags for the menu
 * and the about dialog. fieldSpecs decides which fields are drawn for a category, and solve reads
 * the same keys back, parses them to Double and calls the matching solver function. ResultCard
 * then shows either the error or the solutions and steps.
 */
package cn.altevel.ui.equation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.altevel.service.EquationSolver
import cn.altevel.service.LocalizationManager
import cn.altevel.ui.common.AboutDialog

/**
 * Each change to one of the state variables below recomposes the parts that read it, so the result
 * card appears as soon as the Solve button sets result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EquationSolverScreen() {
    var category by remember { mutableStateOf(EquationCategory.Linear) }
    // Holds raw text per field key and is shared by all categories. Fields with the same key, such
    // as a, b and c for Linear, Quadratic, Exponential and Fractional, keep their text when the
    // category changes. The map is replaced on each edit rather than changed in place, so the
    // state sees every edit.
    var inputs by remember { mutableStateOf<Map<String, String>>(mutableMapOf()) }
    // Null until Solve is pressed, and set back to null on a category change, which hides
    // ResultCard.
    var result by remember { mutableStateOf<EquationSolver.SolveResult?>(null) }
    val lm = LocalizationManager
    var showAbout by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(28.dp).background(Color.White.copy(0.2f), RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                            Text("⚖", fontSize = 14.sp, color = Color.White)
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(lm.t("EquationSolverTitle"), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                },
                actions = {
                    IconButton(onClick = { showAbout = true }) { EquationSolverInfoIcon() }
                },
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
            // The menu opens and closes only through expanded; the box flips it when the anchor
            // field is tapped.
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                // Read-only with an empty onValueChange, so the shown category changes only by
                // picking a menu item; menuAnchor places the menu under this field.
                OutlinedTextField(
                    value = lm.t(category.titleKey), onValueChange = {}, readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                    label = { Text(lm.t("EquationCategory")) }, modifier = Modifier.fillMaxWidth().menuAnchor(),
                    colors = equationFieldColors()
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    EquationCategory.entries.forEach { c ->
                        DropdownMenuItem(text = { Text(lm.t(c.titleKey)) }, onClick = { category = c; result = null; expanded = false })
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The template names the coefficients that the fields below ask for.
                    Text(lm.t("EqTemplate"), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(category.template, color = Color(0xFF0F766E), fontFamily = FontFamily.Monospace)
                    // Field keys come from fieldSpecs and must match the keys solve reads; a
                    // mismatched key would leave its input ignored and read as 0.0.
                    fieldSpecs(category, lm).forEach { spec ->
                        OutlinedTextField(
                            value = inputs[spec.key] ?: "",
                            onValueChange = { inputs = inputs + (spec.key to it) },
                            label = { Text(spec.label) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = equationFieldColors()
                        )
                    }
                }
            }
            // Solving runs on the click with the current text. Blank or bad numbers don't block
            // it, because solve turns them into 0.0 or NaN.
            Button(onClick = { result = solve(category, inputs) }, modifier = Modifier.fillMaxWidth().height(44.dp)) {
                Text(lm.t("Solve"), fontWeight = FontWeight.Bold)
            }
            result?.let { ResultCard(it, lm) }
        }
    }
    // Drawn outside the Scaffold while showAbout is set; the lambda passed in clears the flag.
    if (showAbout) AboutDialog { showAbout = false }
}

/**
 * An error hides solutions and steps entirely. Otherwise each solution gets a bullet line, and the
 * steps heading appears only when there is at least one step.
 */
@Composable
private fun ResultCard(result: EquationSolver.SolveResult, manager: LocalizationManager) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(manager.t("EqResult"), fontWeight = FontWeight.Bold)
            if (result.error != null) {
                Text(result.error, color = Color(0xFFB91C1C), fontSize = 14.sp)
            } else {
                result.solutions.forEach { s ->
                    Text("• $s", color = Color(0xFF0F766E), fontFamily = FontFamily.Monospace)
                }
                if (result.steps.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(manager.t("EqSteps"), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    result.steps.forEach { s ->
                        Text("· $s", color = Color(0xFF475569), fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shared by the category field and every coefficient field; it must be Composable because
 * OutlinedTextFieldDefaults.colors is itself composable.
 */
@Composable
private fun equationFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color(0xFF000000), unfocusedTextColor = Color(0xFF000000),
    cursorColor = Color(0xFF0F766E),
    focusedLabelColor = Color(0xFF9CA3AF), unfocusedLabelColor = Color(0xFF9CA3AF),
    focusedPlaceholderColor = Color(0xFF9CA3AF), unfocusedPlaceholderColor = Color(0xFF9CA3AF)
)

/** One input field of an equation type: key under which solve reads it, and its visible label. */
private data class FieldSpec(val key: String, val label: String)

/**
 * Each branch must list the keys that the matching branch of solve reads. Both when expressions
 * cover every category, so adding a category needs a branch in each. ctx is used only for the
 * Parametric target labels, which join two translated texts with a space.
 */
private fun fieldSpecs(category: EquationCategory, ctx: LocalizationManager): List<FieldSpec> = when (category) {
    EquationCategory.Linear -> listOf("a", "b", "c").map { FieldSpec(it, it) }
    EquationCategory.Quadratic -> listOf("a", "b", "c").map { FieldSpec(it, it) }
    EquationCategory.Cubic -> listOf("a", "b", "c", "d").map { FieldSpec(it, it) }
    // Keys stay plain ASCII while labels show subscripts; for example, key a1 is labelled a₁.
    EquationCategory.System2 -> listOf(
        FieldSpec("a1", "a₁"), FieldSpec("b1", "b₁"), FieldSpec("c1", "c₁"),
        FieldSpec("a2", "a₂"), FieldSpec("b2", "b₂"), FieldSpec("c2", "c₂")
    )
    EquationCategory.Exponential -> listOf("a", "b", "c").map { FieldSpec(it, it) }
    EquationCategory.Parametric -> listOf(
        FieldSpec("x0", "x₀"), FieldSpec("y0", "y₀"),
        FieldSpec("vx", "vx"), FieldSpec("vy", "vy"),
        FieldSpec("targetX", "${ctx.t("EqTargetX")} ${ctx.t("EqOptional")}"),
        FieldSpec("targetY", "${ctx.t("EqTargetY")} ${ctx.t("EqOptional")}")
    )
    EquationCategory.Fractional -> listOf("a", "b", "c").map { FieldSpec(it, it) }
}

private fun solve(category: EquationCategory, inputs: Map<String, String>): EquationSolver.SolveResult {
    // Missing, blank or non-numeric text all become 0.0 after trimming: " 2.5 " gives 2.5, while
    // "" and "x" both give 0.0.
    fun v(key: String) = (inputs[key]?.trim()?.toDoubleOrNull()) ?: 0.0
    // Optional fields that are blank or not numeric are passed on as NaN
    fun optV(key: String): Double {
        val t = inputs[key]?.trim()
        // Unlike v, this gives NaN for an empty field, so a target left empty stays distinct from
        // a target of zero: "" gives NaN and "0" gives 0.0.
        return if (t.isNullOrEmpty()) Double.NaN else (t.toDoubleOrNull() ?: Double.NaN)
    }
    return when (category) {
        EquationCategory.Linear -> EquationSolver.solveLinear(v("a"), v("b"), v("c"))
        EquationCategory.Quadratic -> EquationSolver.solveQuadratic(v("a"), v("b"), v("c"))
        EquationCategory.Cubic -> EquationSolver.solveCubic(v("a"), v("b"), v("c"), v("d"))
        EquationCategory.System2 -> EquationSolver.solveSystem2(v("a1"), v("b1"), v("c1"), v("a2"), v("b2"), v("c2"))
        EquationCategory.Exponential -> EquationSolver.solveExponential(v("a"), v("b"), v("c"))
        // Only the two target values go through optV; the start point and velocities default to
        // 0.0 like every other coefficient.
        EquationCategory.Parametric -> EquationSolver.solveParametric(v("x0"), v("y0"), v("vx"), v("vy"), optV("targetX"), optV("targetY"))
        EquationCategory.Fractional -> EquationSolver.solveFractional(v("a"), v("b"), v("c"))
    }
}
