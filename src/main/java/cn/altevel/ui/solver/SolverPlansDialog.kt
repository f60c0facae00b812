/*
 * Dialog listing saved solver plans. Each SavedPlanUi carries its own callbacks, and the dialog
 * keeps no state: it only calls them, and closes through onDismiss.
 */
package cn.altevel.ui.solver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.altevel.service.LocalizationManager
import cn.altevel.ui.common.SavedPlanUi

/**
 * Lists the saved plans, each with Load, Load-and-solve, Save-as-custom (built-in plans) and
 * Delete, as far as the entry offers them; an empty list shows "SolverNoPlans".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SolverPlansDialog(plans: List<SavedPlanUi>, onDismiss: () -> Unit) {
    val lm = LocalizationManager
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(lm.t("PlanListTitle")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The empty text is drawn in the same scrolling column, and the forEach after it
                // then adds no cards.
                if (plans.isEmpty()) Text(lm.t("SolverNoPlans"))
                plans.forEach { plan ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(Modifier.padding(8.dp)) {
                            // Built-in plans get a bracketed tag after their name. Custom plans
                            // show the name alone.
                            val tag = if (plan.builtin) "  [${lm.t("PlanBuiltin")}]" else ""
                            Text(plan.name + tag, fontWeight = FontWeight.Bold)
                            if (plan.subtitle.isNotBlank()) Text(plan.subtitle, fontSize = 12.sp)
                            // FlowRow wraps the buttons onto further lines when they do not fit in
                            // the card's width.
                            FlowRow {
                                // onLoad(false) loads the plan only, and onLoad(true) loads it and
                                // then solves. The flag is passed to the plan's callback as it is.
                                TextButton(onClick = { plan.onLoad(false) }) { Text(lm.t("SolverLoad")) }
                                TextButton(onClick = { plan.onLoad(true) }) { Text(lm.t("Solve")) }
                                // Save-as and Delete appear only when their callbacks are
                                // non-null. The solver screen sets onSaveAs only for built-in
                                // plans.
                                plan.onSaveAs?.let { TextButton(onClick = it) { Text(lm.t("PlanSaveAsCustom")) } }
                                plan.onDelete?.let {
                                    TextButton(onClick = it) { Text(lm.t("Delete"), color = MaterialTheme.colorScheme.error) }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(lm.t("Close")) } }
    )
}
