/*
 * Drives the statistics tab of MainActivity: X and Y data are typed into the two data fields,
 * buttons are pressed and result lines are checked by their full localized text. Invalid data and
 * a failing fit must produce messages. Data sets are saved by name to StatDataStore, overwritten
 * after a prompt and loaded back into both fields.
 */
package cn.altevel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.Role
import cn.altevel.service.LocalizationManager
import cn.altevel.service.StatDataStore
import cn.altevel.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The statistics tab (J15, J16) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StatisticsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Inactive panels stay composed at size 0, so only nodes with a width (off-screen ones too) belong to the shown tab.
    private val shown = SemanticsMatcher("shown") { it.size.width > 0 }
    private fun t(key: String) = LocalizationManager.t(key)
    /**
     * onNode needs exactly one match among shown nodes, so a duplicated line fails as well as a
     * missing one.
     */
    private fun node(text: String, substring: Boolean = false) = rule.onNode(hasText(text, substring) and shown)
    private fun button(key: String) = node(t(key)).performScrollTo().performClick().also { rule.waitForIdle() }

    /** The X (index 0) or Y (index 1) data field. */
    private fun data(index: Int) = rule.onAllNodes(hasText(t("DataHint")) and hasSetTextAction() and shown)[index]

    /**
     * Clearing each field first makes the new data replace the old rather than append to it.
     */
    private fun enter(x: String, y: String) {
        data(0).performScrollTo().performTextClearance(); data(0).performTextInput(x)
        data(1).performScrollTo().performTextClearance(); data(1).performTextInput(y)
    }

    @Before fun openTab() {
        rule.onNode(hasText(t("Stats")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    @Test fun linearFitOfKnownPoints() {
        // Commas, spaces and newlines all separate values; y = 3, 5, 7, 9 over x = 1..4 gives
        // slope 2 and intercept 1, and the mean shown is x's, (1+2+3+4)/4 = 2.5.
        enter("1, 2, 3, 4", "3 5\n7 9")
        button("Calculate")
        node("${t("Formula")}: y = 2x + 1").assertExists()
        node("${t("R2")}: 1").assertExists()
        node("${t("Mean")}: 2.5").assertExists()
        node("${t("Residuals")}: 0, 0, 0, 0").assertExists()
    }

    @Test fun badInputAndFailingFit() {
        // Three X values against two Y values, and then a non-number, both give the same
        // InvalidData message.
        enter("1 2 3", "1 2")
        button("Calculate")
        node(t("InvalidData")).assertExists()
        enter("1 x 3", "1 2 3")
        button("Calculate")
        node(t("InvalidData")).assertExists()
        // The exponential fit refuses y <= 0; the statistics are still shown.
        button("FitExponential")
        enter("1 2 3", "1 -2 3")
        button("Calculate")
        // Only the text before the message's first placeholder is matched, so the detail filled in
        // does not matter; mean 2 is x's (1+2+3)/3, shown even though the fit failed.
        node(t("FitError").substringBefore("{0}"), substring = true).assertExists()
        node("${t("Mean")}: 2").assertExists()
    }

    @Test fun saveOverwriteAndLoad() {
        val context = rule.activity
        enter("1 2 3", "2 4 6")
        button("SaveStatData")
        rule.onNode(hasText(t("StatDataName")) and hasSetTextAction()).performTextInput("D1")
        node(t("Ok")).performClick(); rule.waitForIdle()
        node("D1").assertExists()
        // The store holds one data set, its Y text exactly as typed.
        assertEquals("2 4 6", StatDataStore.load(context).single().yData)

        // Same name again: asks first, then overwrites the one entry.
        enter("1 2 3", "5 5 5")
        // The name field still holds D1, so pressing Ok alone saves under the same name.
        button("SaveStatData")
        node(t("Ok")).performClick(); rule.waitForIdle()
        node(t("StepPlanNameExists")).assertExists()
        node(t("Overwrite")).performClick(); rule.waitForIdle()
        val saved = StatDataStore.load(context).single()
        assertEquals("D1" to "5 5 5", saved.name to saved.yData)

        // Loading replaces the fields' 9 9 contents with the saved X and Y text.
        enter("9 9", "9 9")
        button("SolverLoad")
        data(1).assertTextContains("5 5 5")
        data(0).assertTextContains("1 2 3")
    }
}
