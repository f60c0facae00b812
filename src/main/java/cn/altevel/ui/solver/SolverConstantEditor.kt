/*
 * Edits one solver constant in place within a shared list state. Each field's change handler
 * builds a new list through updateConstant and writes it back to the MutableState. Writing a new
 * list, rather than changing one, is what lets Compose see the change and recompose.
 */
package cn.altevel.ui.solver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.altevel.service.LocalizationManager

/**
 * The index must be this item's position in constants.value, because every edit and the delete
 * address the list by index alone.
 */
@Composable
internal fun ColumnScope.SolverConstantEditor(
    item: SolverConstantItem,
    index: Int,
    manager: LocalizationManager,
    constants: MutableState<List<SolverConstantItem>>
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weights split the row 1.2 to 1, so the name field gets about 55% of the width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The returned list replaces the state's whole value; item is only read for display.
            SolverField(item.name, { value -> constants.value = updateConstant(constants.value, index) { it.copy(name = value) } }, manager.t("SolverConstantName"), Modifier.weight(1.2f))
            SolverField(item.value, { value -> constants.value = updateConstant(constants.value, index) { it.copy(value = value) } }, manager.t("SolverConstantValue"), Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The unit and note fields share the width left after the 36dp button in the ratio 0.8
            // to 2, so the unit gets about 29%.
            SolverField(item.unit, { value -> constants.value = updateConstant(constants.value, index) { it.copy(unit = value) } }, manager.t("SolverConstantUnit"), Modifier.weight(0.8f))
            SolverField(item.note, { value -> constants.value = updateConstant(constants.value, index) { it.copy(note = value) } }, manager.t("SolverConstantNote"), Modifier.weight(2f))
            IconButton(
                onClick = {
                    constants.value = constants.value.toMutableList().apply { removeAt(index) }
                },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = manager.t("SolverDeleteConstant"),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
