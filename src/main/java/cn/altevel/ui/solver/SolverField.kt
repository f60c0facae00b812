/*
 * Small editing helpers of the solver screen: a one-line labelled field, and copy-on-write updates
 * for its state lists. replaceAt always returns a new list, even for an index out of range, where
 * every item is simply copied over unchanged. Because of that, assigning the result to state
 * always stores a new list. updateVariable and updateConstant only fix the element type of
 * replaceAt.
 */
package cn.altevel.ui.solver

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * One-line text field of the solver screen with a small label and an optional placeholder.
 */
@Composable
internal fun SolverField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = ""
) {
    // An empty placeholder passes null, so no placeholder slot is composed at all.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 12.sp) },
        placeholder = if (placeholder.isEmpty()) null else { { Text(placeholder, fontSize = 12.sp) } },
        singleLine = true,
        modifier = modifier
    )
}

/** Returns a copy of [list] whose entry at [index] is replaced by [change] of it. */
internal fun <T> List<T>.replaceAt(index: Int, change: (T) -> T): List<T> =
    mapIndexed { i, item -> if (i == index) change(item) else item }

/** Returns a copy of the variable list with the entry at [index] changed. */
internal fun updateVariable(
    list: List<SolverVariableItem>,
    index: Int,
    change: (SolverVariableItem) -> SolverVariableItem
): List<SolverVariableItem> = list.replaceAt(index, change)

/** Returns a copy of the constant list with the entry at [index] changed. */
internal fun updateConstant(
    list: List<SolverConstantItem>,
    index: Int,
    change: (SolverConstantItem) -> SolverConstantItem
): List<SolverConstantItem> = list.replaceAt(index, change)
