/*
 * Drives the formula editor end to end under Robolectric through MainActivity's Compose tree,
 * finding nodes by their visible text and clicking them through semantics actions. Each test first
 * waits for the initial category and formula selection to load. It then opens the editor, either
 * empty through the formula list's Add or on the selected formula through Edit, fills in fields
 * and saves. Results are checked both in the UI text and in the rows read back from Room through
 * FormulasRepository.database. The wait helpers poll the semantics tree or the activity's
 * MainViewModel for up to 10 s, because loads finish asynchronously.
 */
package cn.altevel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.service.PasswordHelper
import cn.altevel.ui.MainActivity
import cn.altevel.ui.main.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J6 through MainActivity: the formula editor adds and edits formulas, checks its input, and saves lookups. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FormulaEditorScreenTest {
    /**
     * Starts MainActivity before each test and exposes its activity and Compose tree; the
     * w411dp-h891dp qualifier fixes the screen size the layout is measured at.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The cached Room instance would outlive this test's app and its files. */
    @After
    fun dropDatabase() = AppDatabase.clearInstance()

    // Tab 0 comes first in the tree, so index 0 is its node even when another tab shows the same text.
    private fun node(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i]
    /**
     * Invokes the node's OnClick semantics action directly rather than injecting a touch, then
     * waits for idle so recomposition settles before the next lookup by text.
     */
    private fun click(text: String, i: Int = 0) {
        node(text, i).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    /**
     * performTextInput appends to what the field already holds, so typing "abc" and then "d" into
     * Password leaves "abcd", which the hidden-formula test relies on.
     */
    private fun type(label: String, value: String, i: Int = 0) = node(label, i).performTextInput(value)
    /**
     * Polls for up to 10 s until at least one node shows exactly this text; waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The editor counts as closed once no node shows "Formula Editor", which is how a successful
     * Save is detected.
     */
    private fun waitForList() =
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Formula Editor").fetchSemanticsNodes().isEmpty() }
    /**
     * Two enabled Edit nodes are taken as the sign that the initial category and formula selection
     * has loaded; index 1 is then the formula list's button.
     */
    private fun waitForSelection() =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Edit") and isEnabled()).fetchSemanticsNodes().size >= 2 }
    /**
     * A getter, so each use asks ViewModelProvider again; for the same live activity it returns
     * the instance the screen itself uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /** Waits until the selected formula's own variables are loaded, as its inputs and the editor read them. */
    private fun waitForVariables() = rule.waitUntil(10_000) {
        // The variable list must belong to the selected formula, not to the previous selection; an
        // empty list or no selection keeps the wait going.
        vm.selectedFormula?.id.let { it != null && it == vm.selectedFormulaVars.firstOrNull()?.formulaId }
    }
    /**
     * Reads every formula row straight from Room, bypassing the view model, so assertions see what
     * was actually persisted.
     */
    private fun formulas() = runBlocking { FormulasRepository.database.formulaDao().getAll() }

    /** Opens the editor through the formula list's Add button (the category list's Add comes first). */
    private fun openNewEditor() {
        waitForSelection()
        click("Add", 1)
        waitFor("Formula Editor")
    }

    @Test
    fun addFormulaWithTwoVariablesThenCalculateIt() {
        openNewEditor()
        type("Name", "Area ab")
        click("Add variable")
        click("Add variable")
        // With two variable rows, each label appears twice; index 0 is the first row and index 1
        // the second.
        type("Variable", "a", 0)
        type("Variable", "b", 1)
        type("Default", "2", 0)
        type("Default", "3", 1)
        // Each row's Insert puts its variable name into the expression, so Insert, "*" and Insert
        // build "a*b", which the last assertion checks in the stored row.
        click("Insert", 0)
        click("*")
        click("Insert", 1)
        waitFor("Result: 6.0") // live preview with the defaults
        click("Save")
        waitForList()
        waitFor("Area ab")
        // Selecting the saved formula and waiting for its variables fills the inputs with defaults
        // 2 and 3, so Calculate gives 2*3 = 6.0.
        click("Area ab")
        waitForVariables()
        click("Calculate")
        waitFor("Calculation completed.")
        node("Result: 6.0").assertExists()
        // single also fails if the formula was stored twice.
        assertEquals("a*b", formulas().single { it.name == "Area ab" }.expression)
    }

    @Test
    fun editKeepsExpressionAndVariables() {
        waitForSelection()
        waitForVariables()
        val before = formulas()
        // Snapshots every variable before the edit so the check after Save can compare the edited
        // formula's rows field by field.
        val varsBefore = runBlocking { FormulasRepository.database.formulaVariableDao().getAll() }
        click("Edit", 1)
        waitFor("Formula Editor")
        // Edit opens the editor before its fields are filled; waiting for a non-empty Name makes
        // the replacement act on the loaded form.
        rule.waitUntil(10_000) {
            node("Name").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text?.isNotEmpty() == true
        }
        node("Name").performTextReplacement("Renamed formula")
        // Index 0 is the first variable's description, which is why vars[0] is checked at the end.
        node("Variable description").performTextReplacement("edited")
        click("Save")
        waitForList()
        waitFor("Renamed formula")
        val after = formulas()
        // An unchanged count shows that Save updated the formula in place rather than inserting a
        // second one.
        assertEquals(before.size, after.size)
        val f = after.single { it.name == "Renamed formula" }
        assertEquals(before.single { it.id == f.id }.expression, f.expression)
        val vars = runBlocking { FormulasRepository.database.formulaVariableDao().getByFormulaId(f.id) }
        // The old rows are put in sortOrder so they line up position by position with the list
        // read after the edit.
        val old = varsBefore.filter { it.formulaId == f.id }.sortedBy { it.sortOrder }
        assertTrue(old.isNotEmpty())
        assertEquals(old.map { it.name to it.defaultValue }, vars.map { it.name to it.defaultValue })
        // Typing a description changes that alone; the display names stay.
        assertEquals(old.map { it.displayName }, vars.map { it.displayName })
        assertEquals("edited", vars[0].description)
    }

    @Test
    fun saveRequiresNameAndDistinctVariableNames() {
        openNewEditor()
        // Saving the empty form reports the missing name before any other check.
        click("Save")
        waitFor("Please enter a formula name.")
        type("Name", "Dup")
        type("Expression", "q,a+q,a")
        click("Add variable")
        click("Add variable")
        // A GB/T style comma name passes the name check, so the duplicate is what is reported.
        type("Variable", "q,a", 0)
        type("Variable", "q,a", 1)
        click("Save")
        waitFor("Duplicate variable name: q,a")
        // A failed check keeps the editor open and writes nothing, as the query below confirms.
        node("Formula Editor").assertExists()
        assertTrue(formulas().none { it.name == "Dup" })
    }

    @Test
    fun hiddenFormulaNeedsMatchingPasswordAndStoresItsHash() {
        openNewEditor()
        type("Name", "Secret")
        type("Expression", "k*2")
        click("Add variable")
        type("Variable", "k")
        click("Hide formula (password required)")
        click("Save")
        // The password checks come in order: empty, then too short ("abc" has 3 characters), then
        // a mismatch with the confirmation.
        waitFor("Please enter a password.")
        type("Password", "abc")
        click("Save")
        waitFor("Password must be at least 4 characters.")
        type("Password", "d")
        // "abce" differs from the password "abcd" only in its last character, so only the match
        // check can fail.
        type("Confirm password", "abce")
        click("Save")
        waitFor("Passwords do not match.")
        node("Confirm password").performTextReplacement("abcd")
        click("Save")
        waitForList()
        val f = formulas().single { it.name == "Secret" }
        assertTrue(f.isHidden)
        // The row stores the PasswordHelper hash of the final password, not its text.
        assertEquals(PasswordHelper.hash("abcd"), f.passwordHash)
    }

    @Test
    fun lookup2DFormulaInterpolates() {
        openNewEditor()
        type("Name", "Lookup T")
        // 2D Lookup switches the editor to table input, where X Array and Z Array take
        // comma-separated numbers.
        click("2D Lookup")
        type("X Array", "0, 10")
        type("Z Array", "0, 100")
        click("Add variable")
        type("Variable", "x")
        type("Default", "2.5")
        click("Save")
        waitForList()
        waitFor("Lookup T")
        click("Lookup T")
        waitForVariables()
        click("Calculate")
        waitFor("Calculation completed.")
        // With x = 2.5 between the points (0, 0) and (10, 100), linear interpolation gives 0 + 2.5
        // / 10 * 100 = 25.0.
        node("Result: 25.0").assertExists()
    }
}
