package cn.altevel.ui.solver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.altevel.service.LocalizationManager

/**
 * Card body for one solver variable: five text fields, an integer
 * Switch and a delete button. Declared on ColumnScope, so it can only be called from inside a
 * Column's content.
 */
@Composable
internal fun ColumnScope.SolverVariableContent(
    item: SolverVariableItem,
    index: Int,
    manager: LocalizationManager,
    state: MutableState<List<SolverVariableItem>>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Both fields carry weight 1f, so they split the row's width evenly after
        // the 8.dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every edit builds a new list and writes it back to state.value. The
            // change lands at position index, so index must still be this item's place
            // in state.value.
            SolverField(value = item.name,
                onValueChange = { new ->
                    state.value = updateVariable(state.value, index) {
                        it.copy(name = new)
                    }
                },
                label = manager.t("SolverVariableName"),
                modifier = Modifier.weight(1f))
            SolverField(value = item.initial,
                onValueChange = { new ->
                    state.value = updateVariable(state.value, index) {
                        it.copy(initial = new)
                    }
                },
                label = manager.t("SolverInitial"),
                modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            SolverField(value = item.min, onValueChange = { new ->
                state.value = updateVariable(state.value, index) {
                    it.copy(min = new)
                }
            }, label = manager.t("SolverMinBound"), modifier = Modifier.weight(1f))
            SolverField(value = item.max, onValueChange = { new ->
                state.value = updateVariable(state.value, index) {
                    it.copy(max = new)
                }
            }, label = manager.t("SolverMaxBound"), modifier = Modifier.weight(1f))
        }
        SolverField(value = item.note, onValueChange = { new ->
            state.value = updateVariable(state.value, index) {
                it.copy(note = new)
            }
        }, label = manager.t("SolverVariableNote"), modifier = Modifier.fillMaxWidth())
        // Integer toggle and delete button share one row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The integer flag goes back through the same index-based update as the
            // text fields.
            Switch(checked = item.integer, onCheckedChange = { value ->
                state.value = updateVariable(state.value, index) {
                    it.copy(integer = value)
                }
            })
            Spacer(Modifier.width(8.dp))
            Text(manager.t("SolverInteger"), fontSize = 13.sp)
            // This weighted spacer takes all leftover width, pushing the delete
            // button to the far right of the row.
            Spacer(Modifier.weight(1f))
            // Removes from a copy and then assigns it, so state.value receives a
            // new list rather than being changed in place. removeAt throws if index
            // is no longer inside the current list.
            TextButton(onClick = {
                val list = state.value.toMutableList(); list.removeAt(index); state.value = list
            }) { SolverDeleteVariableLabel(manager) }
        }
    }
}
