/*
 * Robolectric tests for the formulas tab's dataset dialog. They switch, create, import, merge,
 * delete and export Room dataset files, and export and re-import the plan database. Document
 * pickers are answered through the activity shadow: the last intent started for a result gets
 * RESULT_OK with a chosen Uri. Exports write into streams registered on the shadow content
 * resolver. Expected texts come from LocalizationManager keys, and source datasets are written by
 * a separate Room instance that is closed before the app reads them.
 */
package cn.altevel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaEntity
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import cn.altevel.service.PlanDatabase
import cn.altevel.service.StatData
import cn.altevel.service.StatDataStore
import cn.altevel.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11 through the formulas tab's dataset dialog (DatabaseManagementDialog); the test answers the document pickers. */
@RunWith(RobolectricTestRunner::class)
class DatasetsDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through a getter on every use, so it always returns the running test's application
     * context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The cached Room instance and the datasets folder would outlive this test's app and its files.
     * The instance is dropped, not closed: the app's last reload may still be querying it.
     */
    @After
    fun dropDatabase() {
        AppDatabase.clearInstance()
        // The datasets folder (external storage) outlives the test's app; the next test starts from none.
        DatabaseManager.getDatasetsDir().deleteRecursively()
    }

    /**
     * Localized text for a key, so the assertions follow the current language.
     */
    private fun t(key: String) = LocalizationManager.t(key)
    /**
     * The localized text with its placeholders filled, such as a dataset name or counts.
     */
    private fun fmt(key: String, vararg args: Any) = LocalizationManager.format(key, *args)
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun click(text: String) {
        inDialog(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    /**
     * True once any node in the tree shows exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    /** Clicks the top bar's dataset button: the icon button beside "About" that has no label. */
    private fun openDialog() {
        val about = hasContentDescription(t("About"))
        // The sibling matcher below needs the About button in the tree, so the test first waits
        // for it.
        rule.waitUntil(10_000) { rule.onAllNodes(about).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasClickAction() and hasAnySibling(about) and !about and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor(t("DatabaseManagement"))
    }

    /** Answers the document picker that the last click opened with [uri]. */
    private fun answerPicker(uri: Uri) {
        // nextStartedActivityForResult takes the picker intent the click launched; receiveResult
        // hands it back with RESULT_OK and the Uri, as a real picker would.
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /** Writes a Room dataset file holding the root category [root], with [formula] in it when given. */
    private fun makeDb(file: File, root: String, formula: String? = null) = runBlocking {
        // Opening Room at an absolute path creates the file; closing it flushes the file before
        // the app opens it.
        val db = AppDatabase.getInstanceWithPath(ctx, file.absolutePath)
        // insert returns the new row id as a Long, which becomes the formula's categoryId.
        val id = db.categoryDao().insert(CategoryEntity(name = root)).toInt()
        formula?.let { db.formulaDao().insert(FormulaEntity(categoryId = id, name = it, expression = "1")) }
        db.close()
    }

    @Test
    fun switchShowsTheOtherDatasetsCategories() {
        // A file placed in the datasets folder is listed as the dataset "other".
        makeDb(File(DatabaseManager.getDatasetsDir(), "other.db"), "OtherRoot")
        // This edit goes to the current default dataset before the switch.
        runBlocking { FormulasRepository.database.categoryDao().insert(CategoryEntity(name = "MyRoot")) }
        openDialog()
        click(t("SwitchDb"))
        // Confirms the switch; the test expects it to land on "other", the only dataset besides
        // the current one.
        click(t("Switch"))
        waitFor("OtherRoot")
        // The current name is the dataset name without the .db ending.
        assertEquals("other", DatabaseManager.getCurrentDbName())
        // The edit made to the default dataset before the switch is kept in its file.
        val saved = AppDatabase.getInstanceWithPath(ctx, File(DatabaseManager.getDatasetsDir(), "default.db").path)
        assertTrue(runBlocking { saved.categoryDao().getRootCategories() }.any { it.name == "MyRoot" })
        saved.close()
    }

    @Test
    fun createRefusesBadAndTakenNamesThenSwitchesToTheNewOne() {
        openDialog()
        click(t("CreateDb"))
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // A name with a path separator is refused as invalid.
        field.performTextInput("a/b")
        click(t("Create"))
        waitFor(t("InvalidDbName"))
        field.performTextClearance()
        // default already exists, so it is refused by name.
        field.performTextInput("default")
        click(t("Create"))
        waitFor(fmt("DbAlreadyExists", "default"))
        field.performTextClearance()
        field.performTextInput("fresh")
        click(t("Create"))
        // A successful create also makes the new dataset the current one.
        rule.waitUntil(10_000) { DatabaseManager.getCurrentDbName() == "fresh" }
        assertTrue("fresh" in DatabaseManager.listDatabases())
        // The earlier refusal is gone, and the dialog names the new dataset as the current one.
        rule.waitUntil(10_000) { !shown(fmt("DbAlreadyExists", "default")) }
        click(t("Cancel"))
        waitFor(t("CurrentDb") + ": fresh")
        // The formulas tab reloads the new, empty dataset: the seeded roots are gone.
        rule.waitUntil(10_000) { !shown("原料与化学") }
    }

    @Test
    fun importNamesTheDatasetAfterItsFileAndAvoidsTakenNames() {
        // The file lies outside the datasets folder; the import takes its name from the file name
        // without .db.
        val file = File(ctx.cacheDir, "mydata.db")
        makeDb(file, "ImportedRoot")
        openDialog()
        click(t("ImportDb"))
        answerPicker(Uri.fromFile(file))
        waitFor(fmt("ImportSuccess", "mydata"))
        click(t("ImportDb"))
        answerPicker(Uri.fromFile(file))
        // Importing the same file again gets the suffix _2, because mydata is already taken.
        waitFor(fmt("ImportSuccess", "mydata_2"))
        // The list holds exactly these names in this order, default included.
        assertEquals(listOf("default", "mydata", "mydata_2"), DatabaseManager.listDatabases())
    }

    @Test
    fun mergeWithDuplicatesShowsCountsThenEachActionsResult() {
        // The source repeats the category path of a seeded formula and that formula's name.
        val file = File(ctx.cacheDir, "shared.db")
        // Builds a source dataset that repeats a seeded formula's whole category path and the
        // formula's name; depth is the number of categories in that path.
        val depth = runBlocking {
            val cur = AppDatabase.getInstance(ctx)
            val f = cur.formulaDao().getAll().first()
            val cats = cur.categoryDao().getAll().associateBy { it.id }
            // Walks parentId up to the root, then reverses: for a formula in 熟料率值计算 under 原料与化学,
            // the path is [原料与化学, 熟料率值计算] and depth is 2.
            val path = generateSequence(cats[f.categoryId]) { c -> c.parentId?.let { cats[it] } }.toList().reversed()
            val src = AppDatabase.getInstanceWithPath(ctx, file.absolutePath)
            var parent: Int? = null
            // Each category is inserted under the one before it, so parent ends as the id of the
            // deepest category.
            path.forEach { parent = src.categoryDao().insert(CategoryEntity(name = it.name, parentId = parent, sortOrder = it.sortOrder)).toInt() }
            src.formulaDao().insert(FormulaEntity(categoryId = parent!!, name = f.name, expression = "1"))
            src.close()
            path.size
        }
        openDialog()
        // The same file is merged once per action; each pair is the category and formula counts
        // the merge result should report for that choice.
        listOf("KeepCurrent" to listOf(0, 0), "KeepAll" to listOf(depth, 1), "KeepImported" to listOf(0, 1)).forEach { (action, added) ->
            click(t("MergeDB"))
            answerPicker(Uri.fromFile(file))
            // Every merge first reports depth duplicate categories and one duplicate formula, then
            // waits for a choice.
            waitFor(fmt("MergeConflictMessage", depth, 1))
            click(t(action))
            waitFor(fmt("MergeResult", added[0], added[1]))
        }
    }

    @Test
    fun mergeSharingNothingIsMergedAtOnce() {
        val file = File(ctx.cacheDir, "new.db")
        makeDb(file, "MergedRoot", "mergedFormula")
        openDialog()
        click(t("MergeDB"))
        answerPicker(Uri.fromFile(file))
        // With no duplicates the merge runs at once and reports one category and one formula,
        // without offering the choice buttons.
        waitFor(fmt("MergeResult", 1, 1))
        assertFalse(shown(t("KeepAll")))
        waitFor("MergedRoot")
    }

    @Test
    fun deleteRemovesAnotherDatasetButNeverTheCurrentOne() {
        makeDb(File(DatabaseManager.getDatasetsDir(), "junk.db"), "JunkRoot")
        openDialog()
        click(t("DeleteDb"))
        // The current dataset shows InUse instead of a Delete button, so only junk can be deleted.
        rule.onAllNodes(hasText(t("Delete")) and hasAnyAncestor(isDialog())).assertCountEquals(1)
        inDialog(t("InUse")).assertExists()
        click(t("Delete"))
        waitFor(fmt("DeletedDb", "junk"))
        assertEquals(listOf("default"), DatabaseManager.listDatabases())
    }

    @Test
    fun exportCurrentDatasetAndKeepWorkingOnIt() {
        val out = ByteArrayOutputStream()
        // Registering an output stream for this content Uri makes the export write into out.
        val uri = Uri.parse("content://test/formula_manager.db")
        shadowOf(ctx.contentResolver).registerOutputStream(uri, out)
        openDialog()
        click(t("ExportCurrentDb"))
        answerPicker(uri)
        waitFor(fmt("DbExported", uri))
        // The first 15 bytes of an SQLite database file are the header text "SQLite format 3".
        assertEquals("SQLite format 3", String(out.toByteArray(), 0, 15))
        // The repository hands out the reopened database, not the one closed for the copy.
        assertTrue(runBlocking { FormulasRepository.database.categoryDao().getAll().isNotEmpty() })
    }

    @Test
    fun exportPlanDatabaseAndImportItBack() {
        // Stores a plan and a statistics entry so the export has data that the later import must
        // bring back.
        PlanDatabase.saveAll(ctx, "plans", listOf("""{"id":7}"""))
        StatDataStore.save(ctx, listOf(StatData(8, "ImportedStat", "1 2", "3 4", "Linear", "2", "3")))
        val file = File(ctx.cacheDir, "app_plans.db")
        val uri = Uri.fromFile(file)
        // The export writes into the file itself, so the import can read it back through the same
        // file Uri.
        shadowOf(ctx.contentResolver).registerOutputStream(uri, FileOutputStream(file))
        openDialog()
        click(t("ExportPlanDb"))
        answerPicker(uri)
        waitFor(fmt("DbExported", uri))
        // Both stores are emptied, so anything found afterwards came from the import.
        PlanDatabase.saveAll(ctx, "plans", emptyList())
        StatDataStore.save(ctx, emptyList())
        click(t("ImportPlanDb"))
        answerPicker(uri)
        waitFor(t("PlanDbImported"))
        // The imported plan comes back with "builtin":true added ahead of its id.
        assertEquals(listOf("""{"builtin":true,"id":7}"""), PlanDatabase.loadAll(ctx, "plans"))
        // The statistics tab, composed since the start, lists the imported data once it is opened.
        rule.onNode(hasText(t("Stats")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor("ImportedStat")
    }
}
