/*
 * Drives the step-calculation tab of MainActivity: steps of one seed formula are added, each
 * step's LS input gets a number, a previous step's letter or bad text, and the results,
 * circular-reference and invalid-data messages are checked. Plans are saved, overwritten, deleted
 * and loaded through dialogs and checked in StepCalcPlanStore for the current database. The last
 * test builds a dataset that carries its own plans. Clicks wait up to 10 seconds for their node
 * first.
 */
package cn.altevel.ui.stepcalc

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StepCalcPlan
import cn.altevel.service.StepCalcPlanStore
import cn.altevel.ui.MainActivity
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepCalcScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun t(key: String) = LocalizationManager.t(key)
    private val inScreen = hasAnyAncestor(hasTestTag("StepCalcScreen"))
    private val inDialog = hasAnyAncestor(isDialog())

    private fun exists(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(10_000) { exists(m) }
    /**
     * Acts on the last match, so a label found more than once does not make the click fail.
     */
    private fun click(m: SemanticsMatcher) { waitFor(m); rule.onAllNodes(m).onLast().performClick(); rule.waitForIdle() }
    /**
     * Unlike click, this needs exactly one match inside the screen and scrolls to it first.
     */
    private fun clickInScreen(text: String) {
        waitFor(hasText(text) and inScreen)
        rule.onNode(hasText(text) and inScreen).performScrollTo().performClick()
        rule.waitForIdle()
    }
    /**
     * Input fields are those whose text contains (LS), so index counts steps in screen order: 0 is
     * step a, 1 is step b.
     */
    private fun input(index: Int, text: String) =
        rule.onAllNodes(hasText("(LS)", substring = true) and hasSetTextAction() and inScreen)[index].performTextInput(text)

    /** Opens tab 4 and adds [count] steps of the seed formula "三率值反算配比" (LS/(100-LS)*100). */
    private fun addSteps(count: Int) {
        click(hasText(t("StepCalc")) and isSelectable())
        clickInScreen(t("StepSelectCategory"))
        // Category and formula lists are popups, so their entries are looked up inside one.
        click(hasText("生料配比计算", substring = true) and hasAnyAncestor(isPopup()))
        clickInScreen(t("StepSelectFormula"))
        click(hasText("三率值反算配比") and hasAnyAncestor(isPopup()))
        // Step i is labelled by the letter 'a' + i, so the second step is b; each add waits for
        // that label.
        repeat(count) { i ->
            clickInScreen(t("StepAddFormula"))
            waitFor(hasText("${'a' + i}: 三率值反算配比", substring = true))
        }
    }

    private fun plans() = StepCalcPlanStore.load(rule.activity, DatabaseManager.getCurrentDbName())

    @Test
    fun twoStepPlanCalculatesSavesAndLoadsBack() {
        addSteps(2)
        // Step a with 20 gives 20/(100-20)*100 = 25; step b reads a, so 25/75*100 = 33.333333 to
        // six decimals.
        input(0, "20")
        input(1, "a")
        clickInScreen(t("StepCalculate"))
        waitFor(hasText("a = 25 %"))
        waitFor(hasText("b = 33.333333 %"))

        clickInScreen(t("StepSavePlan"))
        rule.onNode(hasSetTextAction() and inDialog).performTextReplacement("P1")
        click(hasText(t("Ok")) and inDialog)
        assertEquals(listOf("P1"), plans().map { it.name })
        // Step b stores the reference text a, not its value 25.
        assertEquals(mapOf("LS" to "a"), plans()[0].steps[1].values)

        // Pressing the first Remove twice empties the screen, so the steps seen afterwards come
        // from the loaded plan.
        repeat(2) { rule.onAllNodes(hasText(t("StepRemove")) and inScreen)[0].performScrollTo().performClick(); rule.waitForIdle() }
        clickInScreen(t("StepPlans"))
        click(hasText("P1") and inDialog)
        waitFor(hasText("b: 三率值反算配比", substring = true))
        clickInScreen(t("StepCalculate"))
        waitFor(hasText("b = 33.333333 %"))
    }

    @Test
    fun circularReferenceAndInvalidInputAreReported() {
        addSteps(1)
        // Step a reading itself is reported as circular; the text x1 is reported as invalid data.
        input(0, "a")
        clickInScreen(t("StepCalculate"))
        waitFor(hasText("a: ${t("StepCircularReference")}"))
        rule.onAllNodes(hasText("(LS)", substring = true) and hasSetTextAction() and inScreen)[0].performTextReplacement("x1")
        clickInScreen(t("StepCalculate"))
        waitFor(hasText("a: ${t("StepInvalidData")}"))
    }

    @Test
    fun existingNameOverwritesAndDeleteAsksFirst() {
        // "Old" is a plan kept where earlier versions stored them; the first load moves it over.
        val old = Gson().toJson(listOf(StepCalcPlan(7L, "Old", emptyList(), emptyList())))
        // commit writes synchronously, so the old entry is present before the tab first loads
        // plans.
        rule.activity.getSharedPreferences("step_calc_plans", Context.MODE_PRIVATE).edit().putString("plans", old).commit()
        addSteps(1)
        input(0, "10")
        clickInScreen(t("StepSavePlan"))
        rule.onNode(hasSetTextAction() and inDialog).performTextReplacement("Old")
        click(hasText(t("Ok")) and inDialog)
        // Saving under the existing name asks first; after Overwrite one plan remains, keeping id
        // 7 and holding the single new step.
        click(hasText(t("Overwrite")) and inDialog)
        assertEquals(listOf(7L to 1), plans().map { it.id to it.steps.size })

        clickInScreen(t("StepPlans"))
        click(hasText(t("Delete")) and inDialog)
        val confirm = LocalizationManager.format("ConfirmDeletePlan", "Old")
        // The plan list also shows Delete, so the confirming click is limited to the dialog whose
        // text names Old.
        click(hasText(t("Delete")) and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(confirm))))
        waitFor(hasText(t("StepNoPlans")) and inDialog)
        assertEquals(0, plans().size)
    }

    @Test
    fun gbtDatasetBringsItsBuiltInPlans() {
        // runBlocking waits until the dataset exists, so its plans can be read right away.
        runBlocking { DatabaseManager.createGbt26281Database(rule.activity) }
        val builtIn = StepCalcPlanStore.load(rule.activity, "gbt26281")
        assertTrue(builtIn.size >= 3)
        click(hasText(t("StepCalc")) and isSelectable())
        clickInScreen(t("StepPlans"))
        builtIn.forEach { waitFor(hasText(it.localizedName()) and inDialog) }
        click(hasText(builtIn[0].localizedName()) and inDialog)
        waitFor(hasText("a: ${builtIn[0].steps[0].formulaName}", substring = true) and inScreen)
    }
}
