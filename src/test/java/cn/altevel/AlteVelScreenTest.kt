/*
 * Robolectric Compose tests that drive MainActivity's formulas tab through the seeded data. They
 * cover browsing, calculation, saving and deleting history, search, adding, renaming and deleting
 * categories, deleting formulas, password-protected hidden formulas, the language button and the
 * About dialog. The helpers find nodes by their exact text, or by index where a label repeats.
 * They click through the OnClick semantics action and wait for idle after each click. Asynchronous
 * loads are awaited by polling the screen or the activity's MainViewModel with a 10-second limit,
 * and the cached database is dropped after each test.
 */
package cn.altevel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.PasswordHelper
import cn.altevel.ui.MainActivity
import cn.altevel.ui.main.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J1-J5, J7-J10 through MainActivity's formulas tab (AlteVelScreen), in English (Robolectric's en-US locale).
 * No w411dp-h891dp qualifier: with it, an AlertDialog holding a text field is re-measured forever and Compose never idles.
 */
@RunWith(RobolectricTestRunner::class)
class AlteVelScreenTest {
    /**
     * Launches MainActivity anew for each test, so each test starts on the formulas tab with the
     * seeded data.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The cached Room instance would outlive this test's app and its files. */
    @After
    fun dropDatabase() = AppDatabase.clearInstance()

    // Tab 0 comes first in the tree, so index i counts its nodes first (category row, then formula row, then history).
    private fun node(text: String, i: Int = 0, sub: Boolean = false) = rule.onAllNodesWithText(text, substring = sub)[i]
    /**
     * Clicking runs the node's OnClick action directly, and waitForIdle lets recomposition settle
     * before the next lookup.
     */
    private fun click(text: String, i: Int = 0, sub: Boolean = false) {
        node(text, i, sub).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    /**
     * Dialog buttons such as OK are matched only inside a dialog, so screen texts with the same
     * label are ignored.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun clickInDialog(text: String) {
        inDialog(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun count(text: String, sub: Boolean = false) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size
    /**
     * waitUntil fails the test if the text has not appeared within 10,000 ms.
     */
    private fun waitFor(text: String, sub: Boolean = false) = rule.waitUntil(10_000) { count(text, sub) > 0 }
    private fun waitGone(text: String, sub: Boolean = false) = rule.waitUntil(10_000) { count(text, sub) == 0 }

    /**
     * ViewModelProvider on the activity returns the instance the screen already uses, so its state
     * can be polled.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /** Waits until the selected formula's inputs are loaded (at the start: a formula of the first category's children). */
    private fun waitLoaded() = rule.waitUntil(10_000) { vm.selectedFormulaVars.isNotEmpty() }

    /** Picks the subcategory 熟料率值计算 and its formula 铝率IM (Al2O3/Fe2O3). */
    private fun openAluminaModulus() {
        waitLoaded()
        // Substring match, because subcategory rows are shown with leading spaces.
        click("熟料率值计算", sub = true)
        // The starting selection lists 石灰石配比计算; once it is gone, the formula list belongs to the
        // new subcategory.
        rule.waitUntil(10_000) { vm.formulas.none { it.name == "石灰石配比计算" } }
        waitLoaded()
        click("铝率IM")
        waitFor("Expression: Al2O3/Fe2O3")
        // The inputs must be exactly this formula's two variables before their fields are typed
        // into.
        rule.waitUntil(10_000) { vm.selectedFormulaVars.map { it.name } == listOf("Al2O3", "Fe2O3") }
    }

    @Test
    fun browseCalculateSaveAndDeleteResult() {
        openAluminaModulus()
        click("Calculate")
        // Calculating with empty inputs names the first field that is missing a number.
        waitFor("Please enter a valid number: Al2O3含量")
        node("Al2O3含量 (%)").performTextInput("5")
        node("Fe2O3含量 (%)").performTextInput("2.5")
        click("Calculate")
        // 5 / 2.5 gives 2.0.
        waitFor("Result: 2.0")
        waitFor("Calculation completed.")
        // The history list is still empty before the save.
        assertTrue(count("No history") == 1)
        node("Result note").performTextInput("kiln 1")
        click("Save result")
        waitFor("Note: kiln 1")
        waitFor("Result saved.")
        click("Delete", 2) // category, formula, then the record's button
        waitFor("No history")
    }

    @Test
    fun evaluatorErrorIsShownAsStatus() {
        openAluminaModulus()
        node("Al2O3含量 (%)").performTextInput("5")
        node("Fe2O3含量 (%)").performTextInput("0")
        click("Calculate")
        // 5 / 0 reaches the evaluator's divide-by-zero error, which is shown as the status instead
        // of a result line.
        waitFor("The divisor cannot be 0.")
        assertTrue(count("Result: ", sub = true) == 0)
    }

    @Test
    fun searchShowsCategoryPathAndClears() {
        waitLoaded()
        node("Search formulas").performTextInput("铝率")
        // Search results show the match's category path, parent first.
        waitFor("Search results (1)")
        waitFor("原料与化学 / 熟料率值计算")
        click("铝率IM")
        waitFor("Expression: Al2O3/Fe2O3")
        click("Clear")
        // Clear removes both the results header and the path.
        waitGone("Search results (1)")
        assertTrue(count("原料与化学 / 熟料率值计算") == 0)
    }

    @Test
    fun addRenameAndDeleteCategories() {
        waitLoaded()
        // The Root button opens the add-category dialog; OK with an empty name keeps the dialog
        // open with a message.
        click("Root")
        clickInDialog("OK")
        inDialog("Please enter a category name.").assertExists()
        inDialog("Category name").performTextInput("Kiln A")
        clickInDialog("OK")
        waitFor("Kiln A")
        click("Kiln A")
        waitFor("No formulas")
        // With Kiln A selected, the first Add adds a child category under it.
        click("Add", 0)
        inDialog("Category name").performTextInput("Burner")
        clickInDialog("OK")
        // Child categories are indented with two spaces, so the exact-text helpers include them.
        waitFor("  Burner")
        // A category with a child is refused.
        click("Kiln A")
        click("Delete", 0)
        waitFor("This category contains child categories or formulas.")
        clickInDialog("OK")
        click("  Burner")
        click("Edit", 0)
        // The rename field starts with the current name, so the whole text is replaced.
        inDialog("Burner").performTextReplacement("Nozzle")
        clickInDialog("OK")
        waitFor("  Nozzle")
        click("Delete", 0)
        waitFor("Delete category \"Nozzle\"?")
        clickInDialog("OK")
        waitGone("  Nozzle")
        // The deleted category no longer counts as selected.
        node("Delete", 0).assertIsNotEnabled()
    }

    @Test
    fun deleteFormulaAfterConfirm() {
        openAluminaModulus()
        // Index 1 is the formula's Delete button; index 0 belongs to the selected category.
        click("Delete", 1)
        waitFor("Delete formula \"铝率IM\" and its history?")
        clickInDialog("OK")
        waitGone("铝率IM")
        // Checks the database itself, not only the screen, to prove the row was removed.
        assertTrue(runBlocking { FormulasRepository.database.formulaDao().getAll() }.none { it.name == "铝率IM" })
    }

    @Test
    fun hiddenFormulaNeedsTheRightPassword() {
        waitLoaded()
        // Inserts a hidden formula straight into the database, with a hashed password and a
        // default of 3.0 for a.
        runBlocking {
            val db = FormulasRepository.database
            val catId = db.categoryDao().getAll().single { it.name == "熟料率值计算" }.id
            val id = db.formulaDao().insert(
                FormulaEntity(categoryId = catId, name = "Secret", expression = "a*2", isHidden = true,
                    passwordHash = PasswordHelper.hash("1234"))
            ).toInt()
            db.formulaVariableDao().insertAll(listOf(FormulaVariableEntity(formulaId = id, name = "a", defaultValue = 3.0)))
        }
        // Opening the subcategory reloads its formulas, so the inserted formula appears.
        click("熟料率值计算", sub = true)
        waitFor("Secret")
        node("(Hidden, password required)").assertExists()
        click("Secret")
        waitFor("This formula is hidden. Enter password to view details.")
        click("Unlock")
        inDialog("Unlock - Secret").assertExists()
        inDialog("Password").performTextInput("0000")
        clickInDialog("Unlock")
        // A wrong password keeps the dialog open and shows the error inside it.
        inDialog("Incorrect password. Please try again.").assertExists()
        inDialog("Password").performTextReplacement("1234")
        clickInDialog("Unlock")
        waitFor("Expression: a*2")
        waitLoaded()
        click("Calculate")
        // The default 3.0 is used as the input, so a*2 gives 6.0.
        waitFor("Result: 6.0")
    }

    @Test
    fun languageButtonSwitchesTexts() {
        waitFor("Categories")
        // Switches to Chinese; 公式分类 is the categories title in that language.
        click("中文")
        waitFor("公式分类")
        assertTrue(count("Categories") == 0)
        click("English")
        waitFor("Categories")
    }

    @Test
    fun aboutDialogShowsVersionAndEntries() {
        waitFor("AlteVel")
        // The About button has no text, so it is found by its content description.
        rule.onNode(hasContentDescription("About")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("About AlteVel")
        waitFor("Version:", sub = true)
        node("Open Source Licenses").assertExists()
        node("Privacy Policy").assertExists()
        clickInDialog("Close")
        waitGone("About AlteVel")
    }
}
