/*
 * Robolectric tests of MainViewModel on the default dataset, plus two checks of how Room and
 * DatabaseManager open older schema files written with raw SQLite. The top-level await pumps the
 * paused main looper while it polls, because the view model's database jobs resume there. Each
 * test builds a fresh view model and waits for its first selection. It then drives openFormula or
 * selectFormula, updateInputValue and calculate, and reads statusText and lastResult. Reads for
 * assertions go to Room through io, and after each test the cached database instance is closed and
 * cleared.
 */
package cn.altevel

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import cn.altevel.service.LookupTableService
import cn.altevel.ui.main.MainViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs main-looper work until [cond] holds, for at most 10 s (the ViewModel's IO jobs resume on the
 * main looper). Gbt26281DatasetTest drives MainViewModel through it too.
 */
internal fun await(cond: () -> Boolean) {
    // The deadline is 10 s of wall time; check throws IllegalStateException "timed out" once it
    // passes.
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advances the paused main looper's clock too, so the search debounce's delay passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The real sleep gives the IO threads time to progress between looper steps.
        Thread.sleep(10)
    }
}

/** Tab 0's rules through MainViewModel on the seeded default dataset that AlteVelScreenTest does not reach. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app get() = ApplicationProvider.getApplicationContext<AlteVelApp>()
    private fun t(key: String) = LocalizationManager.t(key)

    /**
     * Runs a suspend DAO call on Dispatchers.IO and blocks the test thread until it returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Waits until the initial selection's variables have loaded, so the returned view model is
     * ready to use.
     */
    private fun newVm() = MainViewModel(app).also { vm -> await { vm.selectedFormulaVars.isNotEmpty() } }

    /** Opens the seeded formula [name] with its variables loaded. */
    private fun open(vm: MainViewModel, name: String) {
        // search may return other formulas whose names contain this text, so the exact name is
        // picked.
        val f = io { app.database.formulaDao().search(name) }.first { it.name == name }
        vm.openFormula(f)
        // Waits for both the selection and a variable list that belongs to it, not to the formula
        // shown before.
        await { vm.selectedFormula?.id == f.id && vm.selectedFormulaVars.firstOrNull()?.formulaId == f.id }
    }

    /** Adds a root category holding [formula] with variables [vars]; returns the stored formula. */
    private fun addFormula(formula: FormulaEntity, vararg vars: String): FormulaEntity = io {
        val db = app.database
        // A root category named "T" with sortOrder 99; insert returns a Long row id, narrowed to
        // Int.
        val catId = db.categoryDao().insert(CategoryEntity(name = "T", sortOrder = 99)).toInt()
        // The caller's categoryId is replaced, which is why the tests pass 0.
        val id = db.formulaDao().insert(formula.copy(categoryId = catId)).toInt()
        // Each variable's sortOrder is its position in the arguments, keeping their given order.
        db.formulaVariableDao().insertAll(vars.mapIndexed { i, n -> FormulaVariableEntity(formulaId = id, name = n, sortOrder = i) })
        // Reading the row back gives the formula with its generated id.
        db.formulaDao().getById(id)!!
    }

    private fun calc(vm: MainViewModel, vararg inputs: Pair<String, String>) {
        inputs.forEach { (k, v) -> vm.updateInputValue(k, v) }
        // The tests read lastResult and statusText right after this call without awaiting.
        vm.calculate()
    }

    @After
    fun closeDatabase() {
        runCatching { AppDatabase.getInstance(app).close() }
        AppDatabase.clearInstance()
    }

    @Test
    fun loadsCategoriesAndChildFormulasOfFirstCategory() {
        val vm = newVm()
        assertEquals("原料与化学", vm.categories.first().name)
        // Root categories have display names without leading spaces: eight of them. Children are
        // indented, as the four spaces on the next line show.
        assertEquals(8, vm.categories.count { !it.displayName.startsWith(" ") })
        assertTrue(vm.categories.any { it.displayName == "    收入项" })
        // The root has no formulas of its own, so its children's are listed.
        val children = io { app.database.categoryDao().getByParentId(vm.selectedCategoryId) }.map { it.id }
        // Every listed formula comes from a direct child of the selected root.
        assertTrue(vm.formulas.isNotEmpty() && vm.formulas.all { it.categoryId in children })
        assertEquals(vm.formulas.first(), vm.selectedFormula)
        // The inputs are keyed by exactly the selected formula's variable names.
        assertEquals(vm.selectedFormulaVars.map { it.name }.toSet(), vm.inputValues.keys)
    }

    @Test
    fun oneAndTwoInputLookupsInterpolateAndMissOutside() {
        val vm = newVm()
        // formulaType 1 marks a one-input lookup with an empty expression; the second formula uses
        // type 2 for two inputs.
        val one = addFormula(FormulaEntity(categoryId = 0, name = "L1", expression = "", formulaType = 1,
            lookupData = LookupTableService.encode(listOf(0.0, 10.0), emptyList(), listOf(0.0, 100.0))), "t")
        vm.openFormula(one)
        await { vm.selectedFormulaVars.firstOrNull()?.formulaId == one.id }
        // 2.5 on 0..10 maps to 25 on 0..100.
        calc(vm, "t" to "2.5")
        assertEquals(25.0, vm.lastResult!!, 1e-12)
        // 11 lies outside 0..10, so the status reports the lookup miss.
        calc(vm, "t" to "11")
        assertEquals(t("LookupNotFound"), vm.statusText)
        // The earlier result is gone, so Save result has nothing to store.
        assertNull(vm.lastResult)

        val two = addFormula(FormulaEntity(categoryId = 0, name = "L2", expression = "", formulaType = 2,
            lookupData = LookupTableService.encode(listOf(0.0, 1.0), listOf(0.0, 1.0), listOf(0.0, 1.0, 2.0, 3.0))), "a", "b")
        vm.openFormula(two)
        await { vm.selectedFormulaVars.firstOrNull()?.formulaId == two.id }
        calc(vm, "a" to "0.5", "b" to "0.5")
        // At (0.5, 0.5) the bilinear result is the mean of the four corners: (0 + 1 + 2 + 3) / 4 =
        // 1.5.
        assertEquals(1.5, vm.lastResult!!, 1e-12)
        assertEquals(t("CalculationDone"), vm.statusText)
    }

    /**
     * J7 beyond the screen test: deleting a formula drops its saved results too, and under the
     * selected root the list is reloaded from its child categories, as selecting it lists them.
     */
    @Test
    fun deletingAFormulaDropsItsSavedResults() {
        val vm = newVm()
        val f = vm.formulas.first { it.name == "三率值反算配比" }
        vm.selectFormula(f)
        await { vm.selectedFormulaVars.firstOrNull()?.formulaId == f.id }
        // Only LS is set; every other input keeps its default.
        calc(vm, "LS" to "80")
        vm.saveResult()
        await { vm.results.isNotEmpty() }
        // Counted before the delete, to compare with the reloaded list.
        val others = vm.formulas.size - 1
        vm.deleteFormula(f.id)
        // The selection moving to another formula shows that the delete and reload have finished.
        await { vm.selectedFormula != null && vm.selectedFormula!!.id != f.id }
        assertEquals(others, vm.formulas.size)
        assertNull(io { app.database.formulaDao().getById(f.id) })
        assertTrue(io { app.database.calculationResultDao().getByFormulaId(f.id) }.isEmpty())
    }

    @Test
    fun grossCalorificValueAddsMoistureAndHydrogenHeat() {
        val vm = newVm()
        open(vm, "高位发热量")
        calc(vm, "Q_net" to "20000", "M" to "10", "H" to "4")
        // 20000 + 25 * 10 + 226 * 4 = 21154.
        assertEquals(20000 + 25 * 10 + 226 * 4.0, vm.lastResult!!, 1e-9)
    }

    /** J5's other refusal (the screen test covers a category with children): one holding formulas stays. */
    @Test
    fun categoryHoldingFormulasIsNotDeleted() {
        val vm = newVm()
        val id = vm.categories.first { it.name == "生料配比计算" }.id
        // canDeleteCategory already says no; the delete call below checks that the row still
        // survives an attempt.
        assertFalse(runBlocking { vm.canDeleteCategory(id) })
        vm.deleteCategory(id)
        // No state change is expected to await, so the looper is pumped about 30 times over
        // roughly 300 ms before checking.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(io { app.database.categoryDao().getById(id) } != null)
    }

    @Test
    fun versionThreeFileOpensWithSortOrderAdded() {
        val path = File(app.filesDir, "v3.db").absolutePath
        // The file is first created through Room at its current schema.
        AppDatabase.getInstanceWithPath(app, path).let { db ->
            io {
                val cat = db.categoryDao().insert(CategoryEntity(name = "C")).toInt()
                db.formulaDao().insert(FormulaEntity(categoryId = cat, name = "F", expression = "1"))
            }
            db.close()
        }
        // Dropping sortOrder and setting user_version to 3 makes the next Room open run the
        // upgrade from version 3.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("ALTER TABLE formulas DROP COLUMN sortOrder")
            it.version = 3
        }
        val db = AppDatabase.getInstanceWithPath(app, path)
        val f = io { db.formulaDao().search("F") }.single()
        // The re-added column reads 0 for the existing row.
        assertEquals(0, f.sortOrder)
        // Listing by category still works after the upgrade.
        assertEquals(listOf(f), io { db.formulaDao().getByCategoryId(f.categoryId) })
        db.close()
    }

    /**
     * A legacy-schema dataset is converted when switched to; a row that the new schema refuses (a
     * NULL description) rolls the whole conversion back, so the working copy keeps every table.
     */
    @Test
    fun legacyFileThatCannotBeConvertedIsLeftWhole() {
        val file = File(DatabaseManager.getDatasetsDir(), "legacy.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // The legacy schema uses PascalCase tables and columns.
            it.execSQL("CREATE TABLE Categories (Id INTEGER PRIMARY KEY, Name TEXT, ParentId INTEGER, SortOrder INTEGER)")
            it.execSQL("CREATE TABLE Formulas (Id INTEGER PRIMARY KEY, CategoryId INTEGER, Name TEXT, Expression TEXT, " +
                "Description TEXT, SymbolDescription TEXT, Unit TEXT, IsHidden INTEGER, PasswordHash TEXT, CreatedAt TEXT, UpdatedAt TEXT)")
            it.execSQL("INSERT INTO Categories VALUES (1, 'C', NULL, 1)")
            // The NULL Description is the value the conversion refuses.
            it.execSQL("INSERT INTO Formulas VALUES (1, 1, 'F', 'x', NULL, '', '', 0, NULL, '2020-01-01', '2020-01-01')")
        }
        // The switch copies the file to formula_manager.db and tries to convert it there.
        io { DatabaseManager.switchTo(app, "legacy") }
        // The working copy still has the legacy Formulas table with its row, so the failed
        // conversion changed nothing.
        SQLiteDatabase.openDatabase(app.getDatabasePath("formula_manager.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("SELECT Name, Expression FROM Formulas", null).use { c ->
                assertTrue(c.moveToFirst())
                assertEquals("F" to "x", c.getString(0) to c.getString(1))
            }
        }
    }
}
