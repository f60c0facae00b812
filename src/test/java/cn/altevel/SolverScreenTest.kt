/*
 * Drives the solver tab of MainActivity through Compose semantics: a small linear program is
 * entered, solved two ways and exported, made infeasible or invalid, and saved, loaded and deleted
 * as a plan. Helpers find fields by their localized label inside the screen's tag and wait for
 * idle after each click. Results are checked on screen and in SolverPlanStore.
 */
package cn.altevel

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.app.Activity
import android.content.Intent
import android.net.Uri
import cn.altevel.service.LocalizationManager
import cn.altevel.service.SolverPlan
import cn.altevel.service.SolverPlanStore
import cn.altevel.service.SolverPlanVariable
import cn.altevel.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

/** The solver tab (J13, J14) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SolverScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Every tab stays composed, so nodes are looked up inside the solver screen or inside a dialog.
    private val inScreen = hasAnyAncestor(hasTestTag("SolverScreen"))
    /**
     * Dialogs sit in their own window, outside the screen's tag.
     */
    private val inDialog = hasAnyAncestor(isDialog())
    private fun t(key: String) = LocalizationManager.t(key)
    /**
     * Rows share labels, so index counts the matches in screen order: the first constraint's two
     * sides are Expression 0 and 1.
     */
    private fun field(key: String, index: Int) = rule.onAllNodes(hasText(t(key)).and(hasSetTextAction()).and(inScreen))[index]
    /**
     * Clearing first makes the text replace the field's contents.
     */
    private fun type(key: String, text: String, index: Int = 0) {
        field(key, index).performScrollTo().performTextClearance()
        field(key, index).performTextInput(text)
    }
    /**
     * onNode fails on zero or several matches in the scope; waiting for idle lets the next lookup
     * see the result.
     */
    private fun click(text: String, where: SemanticsMatcher = inScreen) {
        // Dialog buttons have no scrolling parent; the screen's do.
        rule.onNode(hasText(text).and(where)).apply { if (where === inScreen) performScrollTo() }.performClick()
        rule.waitForIdle()
    }
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text).and(inScreen)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring).and(inScreen)).fetchSemanticsNodes().let { assertEquals(text, 1, it.size) }

    @Before fun openTab() {
        rule.onNode(hasText(t("Solver")).and(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))).performClick()
    }

    /** max 3x + 2y with x <= 3 (bound) and x + y <= 4: x = 3, y = 1, objective 11. */
    private fun enterLp() {
        type("SolverObjective", "3*x + 2*y")
        // Row 0 is x; this adds row 1, named y, and the bound typed at index 0 is x's.
        click(t("SolverAddVariable"))
        type("SolverVariableName", "y", 1)
        type("SolverMaxBound", "3")
        click(t("SolverAddConstraint"))
        type("Expression", "x + y", 0)
        type("Expression", "4", 1)
        type("SolverPrecision", "0.001")
    }

    @Test fun linearProblemWithSimplexAndGrg() {
        enterLp()
        click(t("SolverSimplexLP"))
        click(t("Solve"))
        // Simplex reaches the vertex exactly: 3*3 + 2*1 = 11.
        waitFor("${t("SolverObjectiveValue")}: 11")
        shows(t("SolverFound")); shows("x = 3"); shows("y = 1")
        click(t("SolverGRG"))
        click(t("Solve"))
        // GRG is recognized by its method log line, as its objective is not exact enough to wait
        // for.
        waitFor(LocalizationManager.format("SolverLogMethod", t("SolverGRG")))
        shows(t("SolverFound"))
        // GRG's coordinate search stops on the edge x + y = 4, a little short of the vertex.
        val objective = rule.onNode(hasText("${t("SolverObjectiveValue")}: ", substring = true).and(inScreen)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.substringAfter(": ").toDouble()
        assertTrue("$objective", objective in 10.5..11.0)
    }

    @Config(shadows = [ShadowSolverPdf::class])
    @Test fun exportsReportAsPdf() {
        enterLp()
        click(t("SolverSimplexLP"))
        click(t("Solve"))
        waitFor("${t("SolverObjectiveValue")}: 11")
        click(t("ExportPdf"))
        val activity = shadowOf(rule.activity)
        val uri = Uri.parse("content://docs/solver.pdf")
        val out = ByteArrayOutputStream()
        // The stream must be registered before receiveResult hands the URI to the app, or the
        // written bytes would not reach out.
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, out)
        // Answers the recorded export intent with RESULT_OK and the URI, as if a save location had
        // been picked.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        shows(LocalizationManager.format("PdfSavedTo", uri))
        assertEquals("%PDF pages=1", out.toString())
    }

    @Test fun infeasibleAndInvalidInputs() {
        enterLp()
        // A second constraint x >= 5 conflicts with the bound x <= 3, so no point is feasible.
        click(t("SolverAddConstraint"))
        type("Expression", "x", 2)
        // Index 1 is the second constraint's relation button; its >= entry opens outside the
        // screen tag and is found by text alone.
        rule.onAllNodes(hasText("<=").and(inScreen))[1].performScrollTo().performClick()
        rule.onNodeWithText(">=").performClick()
        type("Expression", "5", 3)
        click(t("SolverSimplexLP"))
        click(t("Solve"))
        waitFor(t("SolverNoFeasible"))
        // Only the message text before its fourth argument is matched, so the value filled in
        // there does not matter.
        shows(LocalizationManager.format("SolverLogViolated", "x", ">=", "5", "{3}").substringBefore("{3}"), substring = true)

        // Each bad input follows the repair of the last one, so every message has a single cause.
        type("SolverPrecision", "abc")
        click(t("Solve"))
        shows(t("SolverInvalidInput"))
        type("SolverPrecision", "0.001")
        click(t("SolverAddConstant"))
        type("SolverConstantName", "1a")
        click(t("Solve"))
        shows(LocalizationManager.format("SolverConstantInvalid", "1a"))
    }

    @Test fun saveLoadAndDeletePlan() {
        val context = rule.activity
        enterLp()
        click(t("SolverSimplexLP"))
        click(t("SolverSavePlan"))
        click(t("Ok"), inDialog)
        rule.onNodeWithText(t("PlanNameRequired")).assertExists()
        rule.onNode(hasText(t("SolverPlanName")).and(hasSetTextAction())).performTextInput("P1")
        click(t("Ok"), inDialog)
        waitFor(t("SolverPlanSaved"))
        assertEquals(listOf("P1"), SolverPlanStore.load(context).map { it.name })

        // The objective is changed before loading, so seeing 3*x + 2*y and value 11 afterwards
        // shows that the dialog's Solve restored and solved the saved plan.
        type("SolverObjective", "x")
        click(t("PlanListTitle"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("P1").and(inDialog)).fetchSemanticsNodes().isNotEmpty() }
        click(t("Solve"), inDialog)
        waitFor("${t("SolverObjectiveValue")}: 11")
        shows("3*x + 2*y")

        click(t("PlanListTitle"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("P1").and(inDialog)).fetchSemanticsNodes().isNotEmpty() }
        click(t("Delete"), inDialog)
        // Both the plan list and the confirmation show Delete, so the second click is limited to
        // the dialog whose text names P1.
        val confirm = hasAnyAncestor(isDialog().and(hasAnyDescendant(hasText(LocalizationManager.format("ConfirmDeletePlan", "P1")))))
        click(t("Delete"), confirm)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(t("SolverNoPlans"))).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(emptyList<SolverPlan>(), SolverPlanStore.load(context))
    }

    @Test fun builtinPlanIsSavedAsCustomCopy() {
        val context = rule.activity
        val builtin = SolverPlan(
            7, "B1", "2*x", "Min", "SimplexLP", "0.001", "", listOf(SolverPlanVariable("x", "1", "1", "5", false)),
            emptyList(), builtin = true
        )
        SolverPlanStore.save(context, listOf(builtin))
        click(t("PlanListTitle"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("B1  [${t("PlanBuiltin")}]").and(inDialog)).fetchSemanticsNodes().isNotEmpty() }
        click(t("PlanSaveAsCustom"), inDialog)
        // The first press shows the PlanBuiltinHint text instead of saving; only the second press
        // saves.
        rule.onNode(hasText(t("PlanBuiltinHint")).and(inDialog)).assertExists()
        click(t("PlanSaveAsCustom"), inDialog)
        waitFor(t("SolverPlanSaved"))
        val plans = SolverPlanStore.load(context)
        assertEquals(listOf("B1" to true, "B1" + t("PlanCopySuffix") to false), plans.map { it.name to (it.builtin == true) })
        // The copy gets the next id, 8, the suffixed name, empty note and constants, builtin false
        // and an explicit empty last variable field; the rest is kept.
        assertEquals(builtin.copy(id = 8, name = "B1" + t("PlanCopySuffix"), note = "", constants = emptyList(),
            builtin = false, variables = listOf(SolverPlanVariable("x", "1", "1", "5", false, ""))), plans[1])
    }
}
