/*
 * Hosts the app's only activity: a themed Compose scaffold with a five-item bottom bar, where
 * selectedTab picks which of five panels fills the content area while the others stay composed at
 * zero size. The first panel switches between AlteVelScreen and FormulaEditorScreen through
 * editorNav. AlteVelScreen sets editorNav through its navigation callback, and the editor clears
 * it on cancel or after a save. Saving launches a coroutine on lifecycleScope that runs
 * saveFormula on the IO dispatcher, then bumps refreshKey and closes the editor. saveFormula
 * either updates a stored formula row and replaces its variable rows, or inserts a new row and
 * attaches the variables to the id the insert returns.
 */
package cn.altevel.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import androidx.lifecycle.lifecycleScope
import cn.altevel.FormulasRepository
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.LocalizationManager
import cn.altevel.ui.editor.FormulaEditorScreen
import cn.altevel.ui.editor.VariableEditItem
import cn.altevel.ui.equation.EquationSolverScreen
import cn.altevel.ui.main.AlteVelScreen
import cn.altevel.ui.solver.SolverScreen
import cn.altevel.ui.statistics.StatisticsScreen
import cn.altevel.ui.stepcalc.StepCalcScreen
import cn.altevel.ui.theme.AlteVelTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Inactive panels stay composed but take up no space
@Composable
private fun PanelSlot(active: Boolean, content: @Composable () -> Unit) {
    // Shrinking to 0.dp instead of skipping content() keeps each hidden panel in the composition,
    // so any state it remembers is still there when its tab is selected again.
    Box(modifier = if (active) Modifier.fillMaxSize() else Modifier.size(0.dp)) {
        content()
    }
}

class MainActivity : ComponentActivity() {

    /**
     * Holds the values the editor opens with. A null formulaId makes saveFormula insert a new row
     * in categoryId, and a non-null one makes it update that formula.
     */
    private data class EditorNav(
        val categoryId: Int,
        val formulaId: Int?,
        val variables: List<FormulaVariableEntity>,
        val passwordHash: String?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AlteVelTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // When null, tab 0 shows AlteVelScreen; when non-null, the editor replaces it.
                    // Only tab 0's slot reads this value, so the other tabs keep their panels
                    // while an edit is open.
                    var editorNav by remember { mutableStateOf<EditorNav?>(null) }
                    // Passed to AlteVelScreen and incremented after each save.
                    var refreshKey by remember { mutableIntStateOf(0) }
                    // The values 0 to 4 select both the highlighted bar item and the PanelSlot
                    // that fills the box, so the item list and the slot list must stay in the same
                    // order.
                    var selectedTab by remember { mutableIntStateOf(0) }

                    // Tab labels are read through LocalizationManager on each composition, so the
                    // language button switches them too.
                    Scaffold(
                        bottomBar = {
                            NavigationBar {
                                NavigationBarItem(
                                    selected = selectedTab == 0,
                                    onClick = { selectedTab = 0 },
                                    icon = { Icon(Icons.AutoMirrored.Filled.List, LocalizationManager.t("Formulas")) },
                                    label = { Text(LocalizationManager.t("Formulas")) }
                                )
                                NavigationBarItem(
                                    selected = selectedTab == 1,
                                    onClick = { selectedTab = 1 },
                                    icon = { Icon(Icons.Filled.Functions, LocalizationManager.t("Equations")) },
                                    label = { Text(LocalizationManager.t("Equations")) }
                                )
                                NavigationBarItem(
                                    selected = selectedTab == 2,
                                    onClick = { selectedTab = 2 },
                                    icon = { Icon(Icons.Filled.Tune, LocalizationManager.t("Solver")) },
                                    label = { Text(LocalizationManager.t("Solver")) }
                                )
                                NavigationBarItem(
                                    selected = selectedTab == 3,
                                    onClick = { selectedTab = 3 },
                                    icon = { Icon(Icons.Filled.BarChart, LocalizationManager.t("Stats")) },
                                    label = { Text(LocalizationManager.t("Stats")) }
                                )
                                NavigationBarItem(
                                    selected = selectedTab == 4,
                                    onClick = { selectedTab = 4 },
                                    icon = { Icon(Icons.Filled.Calculate, LocalizationManager.t("StepCalc")) },
                                    label = { Text(LocalizationManager.t("StepCalc")) }
                                )
                            }
                        }
                    ) { innerPadding ->
                        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                            PanelSlot(selectedTab == 0) {
                                if (editorNav != null) {
                                    // editorNav is a delegated var and cannot be smart-cast.
                                    // Copying it into nav also fixes the category and formula id
                                    // that onSave later passes to saveFormula.
                                    val nav = editorNav!!
                                    FormulaEditorScreen(
                                        categoryId = nav.categoryId,
                                        formulaId = nav.formulaId,
                                        existingVariables = nav.variables,
                                        existingPasswordHash = nav.passwordHash,
                                        onSave = { name, resultVarName, expression, unit,
                                                   formulaType, lookupData,
                                                   description, symbolDescription, hidden,
                                                   passwordHash, variables ->
                                            lifecycleScope.launch {
                                                // Suspends while the database work runs on the IO
                                                // dispatcher. The two assignments after it run only
                                                // once it returns, and they do not run if it throws.
                                                saveFormula(
                                                    nav.categoryId, nav.formulaId,
                                                    name, resultVarName, expression, unit,
                                                    formulaType, lookupData,
                                                    description, symbolDescription, hidden,
                                                    passwordHash, variables
                                                )
                                                // Bumping the key after the write gives
                                                // AlteVelScreen a new value, and clearing editorNav
                                                // then swaps the editor back out. Both also happen
                                                // when saveFormula skips a formula id it cannot
                                                // find.
                                                refreshKey++
                                                editorNav = null
                                            }
                                        },
                                        onCancel = { editorNav = null }
                                    )
                                } else {
                                    // In this activity, its callback is the only way the editor
                                    // opens, and it supplies the four values that EditorNav holds.
                                    AlteVelScreen(
                                        refreshKey = refreshKey,
                                        onNavigateToEditor = { catId, fId, vars, hash ->
                                            editorNav = EditorNav(catId, fId, vars, hash)
                                        }
                                    )
                                }
                            }

                            PanelSlot(selectedTab == 1) { EquationSolverScreen() }
                            PanelSlot(selectedTab == 2) { SolverScreen() }
                            // StatisticsScreen is the only panel told whether it is visible,
                            // because PanelSlot keeps it composed even while another tab is
                            // selected.
                            PanelSlot(selectedTab == 3) { StatisticsScreen(active = selectedTab == 3) }
                            PanelSlot(selectedTab == 4) { StepCalcScreen() }
                        }
                    }
                }
            }
        }
    }

    private suspend fun saveFormula(
        categoryId: Int,
        formulaId: Int?,
        name: String,
        resultName: String,
        expression: String,
        unit: String,
        formulaType: Int,
        lookupData: String,
        description: String,
        symbolDescription: String,
        isHidden: Boolean,
        passwordHash: String?,
        variables: List<VariableEditItem>
    ) {
        // Every DAO call below runs on the IO dispatcher, off the main thread. They are separate
        // calls issued one after another, and withContext returns only after the last one
        // finishes.
        withContext(Dispatchers.IO) {
            val db = FormulasRepository.database
            // A single timestamp fills both fields, so a newly inserted row gets a createdAt equal
            // to its updatedAt.
            val now = System.currentTimeMillis()
            val fId: Int

            if (formulaId != null) {
                // An id with no stored row ends the block early. Nothing is written, and
                // saveFormula returns normally to its caller.
                val existing = db.formulaDao().getById(formulaId) ?: return@withContext
                // copy keeps every field that is not listed, such as categoryId and createdAt,
                // from the stored row. The categoryId argument therefore matters only for inserts.
                db.formulaDao().update(
                    existing.copy(
                        name = name, resultName = resultName, expression = expression,
                        formulaType = formulaType, lookupData = lookupData,
                        description = description, symbolDescription = symbolDescription,
                        unit = unit, isHidden = isHidden,
                        passwordHash = passwordHash, updatedAt = now
                    )
                )
                // The old variable rows are deleted and then rebuilt below from the edited list. A
                // variable removed in the editor disappears, and the remaining ones get fresh
                // sortOrder values.
                db.formulaVariableDao().deleteByFormulaId(formulaId)
                fId = formulaId
            } else {
                // The value returned by insert is narrowed to Int and used as the formula id for
                // the new variable rows.
                fId = db.formulaDao().insert(
                    FormulaEntity(
                        categoryId = categoryId, name = name, resultName = resultName,
                        expression = expression, formulaType = formulaType,
                        lookupData = lookupData, description = description,
                        symbolDescription = symbolDescription, unit = unit,
                        isHidden = isHidden, passwordHash = passwordHash,
                        createdAt = now, updatedAt = now
                    )
                ).toInt()
            }

            // Runs after both branches. Text fields are trimmed, so " x " becomes "x". A
            // defaultValue of "2.5" parses to 2.5, while "" or "abc" becomes null. sortOrder is
            // 1-based, so the third item gets 3. An empty list inserts nothing, which leaves an
            // edited formula with no variables.
            db.formulaVariableDao().insertAll(
                variables.mapIndexed { index, v ->
                    FormulaVariableEntity(
                        formulaId = fId,
                        name = v.name.trim(),
                        displayName = v.displayName.trim(),
                        unit = v.unit.trim(),
                        defaultValue = v.defaultValue.toDoubleOrNull(),
                        description = v.description.trim(),
                        sortOrder = index + 1
                    )
                }
            )
        }
    }
}
