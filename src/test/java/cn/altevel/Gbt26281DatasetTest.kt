package cn.altevel

import androidx.test.core.app.ApplicationProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StepCalcPlanStore
import cn.altevel.ui.main.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The GB/T 26281 dataset: created as the datasets dialog does, switched to, with its formulas and step plans. */
@RunWith(RobolectricTestRunner::class)
class Gbt26281DatasetTest {
    private val app get() = ApplicationProvider.getApplicationContext<AlteVelApp>()

    private fun createGbt(): Boolean = runBlocking(Dispatchers.IO) { DatabaseManager.createGbt26281Database(app) }

    private fun formulas() = runBlocking(Dispatchers.IO) { app.database.formulaDao().getAll() }

    /** The next test's app starts from a fresh database instance, not this test's cached one. */
    @After
    fun closeDatabase() {
        runCatching { AppDatabase.getInstance(app).close() }
        AppDatabase.clearInstance()
    }

    @Test
    fun createMakesGbtCurrentWithFormulasAndPlans() {
        assertTrue(createGbt())
        assertEquals("gbt26281", DatabaseManager.getCurrentDbName())
        assertTrue("gbt26281" in DatabaseManager.listDatabases())
        val cats = runBlocking(Dispatchers.IO) { app.database.categoryDao().getAll() }
        assertTrue(cats.any { it.parentId == null && it.name.startsWith("GB/T 26281") })
        assertTrue(cats.any { it.name == "5.1.2 收入物料" })
        val ids = formulas().map { it.id }.toSet()
        assertEquals(40, ids.size)
        val plans = StepCalcPlanStore.load(app, "gbt26281")
        assertTrue(plans.size >= 3)
        for (plan in plans) {
            assertTrue(plan.builtin == true && plan.expressions.size == plan.expressionNames.size)
            plan.steps.forEachIndexed { i, step ->
                assertTrue(step.formulaName, step.formulaId in ids)
                // Inputs that refer to results name earlier steps' symbols only.
                val earlier = plan.steps.take(i).map { it.symbol }
                assertTrue(step.values.toString(), step.values.values.all { it in earlier })
            }
        }
        // Creating again keeps the one seeded set and the saved plans.
        assertTrue(createGbt())
        assertEquals(40, formulas().size)
        assertEquals(plans.size, StepCalcPlanStore.load(app, "gbt26281").size)
    }

    @Test
    fun seededFormulaWithCommaNamesCalculatesThroughMainViewModel() {
        assertTrue(createGbt())
        val formula = formulas().first { it.name == "收入料量(q,in)" }
        val vm = MainViewModel(app)
        // The first category's first formula is selected on load; the pick below comes after it.
        await { vm.selectedFormulaVars.isNotEmpty() }
        vm.selectFormula(formula)
        await { vm.selectedFormulaVars.firstOrNull()?.formulaId == formula.id }
        vm.selectedFormulaVars.forEachIndexed { i, v -> vm.updateInputValue(v.name, "${i + 1}") }
        vm.calculate()
        assertEquals(LocalizationManager.t("CalculationDone"), vm.statusText)
        assertEquals(36.0, vm.lastResult!!, 1e-9)
    }
}
