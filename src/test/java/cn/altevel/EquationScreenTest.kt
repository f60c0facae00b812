/*
 * Compose UI tests of the bottom bar's tabs and the equation solver screen. Every tab's panel
 * stays composed, so lookups keep only nodes with a nonzero width, which are the ones on the shown
 * tab. solve opens the Equations tab and picks an equation type from the category menu. It then
 * types the coefficients into their labelled fields and presses Solve, and the tests check the
 * formatted result lines.
 */
package cn.altevel

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.altevel.service.LocalizationManager
import cn.altevel.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bottom bar's tabs and the equation solver tab (J12), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EquationScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Inactive panels stay composed at size 0, so only nodes with a width (off-screen ones too) belong to the shown tab.
    private val shown = SemanticsMatcher("shown") { it.size.width > 0 }
    private fun t(key: String) = LocalizationManager.t(key)
    /**
     * Finds exactly one node with the text on the shown tab; the lookup fails if none or several
     * match.
     */
    private fun node(text: String, substring: Boolean = false) = rule.onNode(hasText(text, substring) and shown)
    private fun tab(key: String) =
        rule.onNode(hasText(t(key)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    private fun solve(type: String, vararg fields: Pair<String, String>) {
        tab("Equations")
        node(t("EquationCategory")).performClick()
        // Matches the menu option, not the editable field that already shows the selected type's
        // text.
        rule.onNode(hasText(t(type)) and shown and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)).performClick()
        // Each field is scrolled into view before text is typed into it.
        fields.forEach { (label, value) -> node(label).performScrollTo().performTextInput(value) }
        node(t("Solve")).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test fun tabsShowEachScreenWithLocalizedLabels() {
        val titles = listOf("Equations" to "EquationSolverTitle", "Solver" to "SolverObjective",
            "Stats" to "StatsTitle", "StepCalc" to "StepCalcTitle", "Formulas" to "AppTitle")
        titles.forEach { (tabKey, titleKey) ->
            tab(tabKey)
            node(t(titleKey)).assertExists()
            // every other screen's title is hidden
            titles.filter { it.second != titleKey }.forEach { rule.onAllNodes(hasText(t(it.second)) and shown).assertCountEquals(0) }
        }
        // The language button switches the tab labels too.
        LocalizationManager.toggleLanguage()
        // Waits for recomposition after the global language switch, before the tab is looked up by
        // its new label.
        rule.waitForIdle()
        tab("Stats")
        // The statistics screen shows its DataX label in the other language.
        node(t("DataX")).assertExists()
        // Switches back, since the language is a global setting shared by later tests.
        LocalizationManager.toggleLanguage()
    }

    @Test fun quadraticWithTwoRoots() {
        // x² - 3x + 2 factors as (x - 2)(x - 1), giving the roots 2 and 1.
        solve("EqQuadratic", "a" to "1", "b" to "-3", "c" to "2")
        node("a·x² + b·x + c = 0").assertExists()
        node("• x₁ = 2").assertExists()
        node("• x₂ = 1").assertExists()
    }

    @Test fun quadraticWithNegativeDiscriminant() {
        // The discriminant is 4 - 20 = -16, so the roots are -1 ± 2i and a complex-roots note is
        // shown.
        solve("EqQuadratic", "a" to "1", "b" to "2", "c" to "5")
        node("• x₁ = -1 + 2i").assertExists()
        node("• x₂ = -1 - 2i").assertExists()
        node(t("EqComplexNote"), substring = true).assertExists()
    }

    @Test fun system2x2() {
        // x + y = 3 and x - y = 1 give x = 2 and y = 1.
        solve("EqSystem2", "a₁" to "1", "b₁" to "1", "c₁" to "3", "a₂" to "1", "b₂" to "-1", "c₂" to "1")
        node("• x = 2").assertExists()
        node("• y = 1").assertExists()
    }
}
