/*
 * Tests the GB/T 26281 dataset that DatabaseManager.createGbt26281Database builds. Creating it
 * makes it the current and listed dataset, seeds a category tree with 40 formulas and stores
 * built-in step plans whose steps point at seeded formulas. Creating it a second time must not
 * seed again, and ensureDefaultDb must leave default.db as it was while this dataset is current. A
 * second test runs two seeded formulas through MainViewModel, using the await helper from
 * MainViewModelTest. Database work runs on Dispatchers.IO inside runBlocking.
 */
package cn.altevel

import androidx.test.core.app.ApplicationProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StepCalcPlanStore
import cn.altevel.ui.main.MainViewModel
import java.io.File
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
    /**
     * A getter, so each use reads the current application and the database it holds.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AlteVelApp>()

    private fun createGbt(): Boolean = runBlocking(Dispatchers.IO) { DatabaseManager.createGbt26281Database(app) }

    private fun formulas() = runBlocking(Dispatchers.IO) { app.database.formulaDao().getAll() }

    /** The next test's app starts from a fresh database instance, not this test's cached one. */
    @After
    fun closeDatabase() {
        // The close is wrapped so that a failure there still lets clearInstance run.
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
        // Counting distinct ids: the seeded set has exactly 40 formulas.
        assertEquals(40, ids.size)
        val plans = StepCalcPlanStore.load(app, "gbt26281")
        assertTrue(plans.size >= 3)
        for (plan in plans) {
            // Every plan is built in, and its expressions and expression names pair one to one.
            assertTrue(plan.builtin == true && plan.expressions.size == plan.expressionNames.size)
            plan.steps.forEachIndexed { i, step ->
                assertTrue(step.formulaName, step.formulaId in ids)
                // Inputs that refer to results name earlier steps' symbols only.
                val earlier = plan.steps.take(i).map { it.symbol }
                // For the first step, earlier is empty, so its values map must be empty; a step
                // that names its own or a later symbol fails.
                assertTrue(step.values.toString(), step.values.values.all { it in earlier })
            }
        }
        // Creating again keeps the one seeded set and the saved plans.
        assertTrue(createGbt())
        // Still 40 after the second create, so seeding does not run twice.
        assertEquals(40, formulas().size)
        assertEquals(plans.size, StepCalcPlanStore.load(app, "gbt26281").size)
        // A start while this dataset is current leaves the default dataset's file as it was.
        runBlocking(Dispatchers.IO) { DatabaseManager.ensureDefaultDb(app) }
        // Opens default.db directly by path, apart from the current dataset's instance, and closes
        // it after the check.
        val default = AppDatabase.getInstanceWithPath(app, File(DatabaseManager.getDatasetsDir(), "default.db").path)
        assertTrue(runBlocking(Dispatchers.IO) { default.categoryDao().getRootCategories() }.any { it.name == "原料与化学" })
        default.close()
    }

    /** Inputs 1, 2, 3 … in variable order; the loss on ignition il keeps its stored default of 35 (%). */
    @Test
    fun seededFormulaWithCommaNamesCalculatesThroughMainViewModel() {
        assertTrue(createGbt())
        // The view model is built directly on the application, with no activity.
        val vm = MainViewModel(app)
        // The first category's first formula is selected on load; the picks below come after it.
        await { vm.selectedFormulaVars.isNotEmpty() }
        // Both expected values assume inputs 1, 2, 3 … in variable order; the second is that
        // formula written out with those inputs and il = 35 in the denominator.
        val expected = mapOf("收入料量(q,in)" to 36.0, "熟料消耗量(MCL)" to 1 + (2 * 4 / 100.0 + 3 * 5 / 100.0 - (2 * 6 / 8.0 + 3 * 7 / 8.0)) / (100 - 35))
        for ((name, value) in expected) {
            val formula = formulas().first { it.name == name }
            vm.selectFormula(formula)
            await { vm.selectedFormulaVars.firstOrNull()?.formulaId == formula.id }
            // Every variable except il gets its 1-based position as text, so il keeps its stored
            // default.
            vm.selectedFormulaVars.forEachIndexed { i, v -> if (v.name != "il") vm.updateInputValue(v.name, "${i + 1}") }
            vm.calculate()
            assertEquals(LocalizationManager.t("CalculationDone"), vm.statusText)
            // The formula name is the failure message, and the tolerance is 1e-9.
            assertEquals(name, value, vm.lastResult!!, 1e-9)
        }
    }
}
