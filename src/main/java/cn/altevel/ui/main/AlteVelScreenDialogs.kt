/*
 * Dialogs of the main screen for naming, renaming and deleting categories and for unlocking hidden
 * formulas, each built on a Material3 AlertDialog with its labels fetched through ctx.t and
 * ctx.fmt. CategoryNameDialog does not own the name it edits: the caller holds it and receives
 * every edit through onNameChange, and the dialog keeps only its own error text.
 * EditCategoryDialog, DeleteCategoryDialog and ConfirmDialog connect those dialogs to
 * MainViewModel calls. Every dialog closes only by calling onDismiss, so the caller decides when
 * it stops being shown. Where a confirm succeeds, the action always runs before onDismiss.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Asks for a category name. OK with a blank name shows "CategoryNameRequired" and keeps the dialog
 * open; otherwise the trimmed name goes to onConfirm and the dialog closes.
 */
@Composable
internal fun CategoryNameDialog(
    title: String,
    name: String,
    onNameChange: (String) -> Unit,
    ctx: LocalizationManagerWrapper,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Validation message owned by the dialog, where an empty string means no error is shown. It
    // survives recomposition but is lost when the dialog leaves composition.
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each keystroke clears the error, so a message shown after a rejected OK lasts
                // only until the next edit.
                OutlinedTextField(
                    value = name, onValueChange = { onNameChange(it); error = "" },
                    label = { Text(ctx.t("CategoryName")) }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                // For example, OK on a name of only spaces sets this text, and the next keystroke
                // removes it again.
                if (error.isNotEmpty()) Text(error, color = Color(0xFFB91C1C))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank()) error = ctx.t("CategoryNameRequired")
                else { onConfirm(name.trim()); onDismiss() }
            }) { Text(ctx.t("Ok")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ctx.t("Cancel")) } }
    )
}

/** Renames the given category, starting from its current name. */
@Composable
internal fun EditCategoryDialog(category: CategoryDisplayItem, ctx: LocalizationManagerWrapper, viewModel: MainViewModel, onDismiss: () -> Unit) {
    // The state is keyed on category.id. If another category is passed while the dialog stays
    // composed, the field restarts from that category's name and the old edits are dropped.
    var name by remember(category.id) { mutableStateOf(category.name) }
    // onConfirm receives the name already trimmed by CategoryNameDialog, which also calls
    // onDismiss after it, so this wrapper does not close itself.
    CategoryNameDialog(ctx.t("EditCategoryTitle"), name, { name = it }, ctx,
        onConfirm = { viewModel.editCategoryName(category.id, it) }, onDismiss = onDismiss)
}

/** A yes/no dialog: "Ok" runs onConfirm and closes, "Cancel" only closes. */
@Composable
internal fun ConfirmDialog(title: String, message: String, ctx: LocalizationManagerWrapper, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirm runs onConfirm before onDismiss, so the action still fires even though dismissing
    // may remove this dialog from composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(ctx.t("Ok")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ctx.t("Cancel")) } }
    )
}

/**
 * Deleting the selected category: first asks canDeleteCategory; a category with children or
 * formulas gets "CategoryNotEmpty", any other the "DeleteCategoryConfirm" question.
 */
@Composable
internal fun DeleteCategoryDialog(viewModel: MainViewModel, ctx: LocalizationManagerWrapper, onDismiss: () -> Unit) {
    // The selection is read at composition time, so the dialog acts on whatever category is
    // selected and not on one passed in by the caller.
    val catId = viewModel.selectedCategoryId
    val category = viewModel.categories.find { it.id == catId }
    // The value starts as null, meaning not yet known, and the suspend check fills it in. It is
    // keyed on catId, so a new selection restarts the check. While it is still null, none of the
    // branches below match and nothing is drawn.
    val deletable by produceState<Boolean?>(null, catId) { value = viewModel.canDeleteCategory(catId) }
    when {
        // When no category has the selected id, for example because nothing is selected, the
        // dialog closes itself once. It does this from an effect rather than during composition.
        category == null -> LaunchedEffect(Unit) { onDismiss() }
        // A category that is not deletable gets only an OK button, and that button just closes the
        // dialog.
        deletable == false -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(ctx.t("CannotDelete")) },
            text = { Text(ctx.t("CategoryNotEmpty")) },
            confirmButton = { TextButton(onClick = onDismiss) { Text(ctx.t("Ok")) } }
        )
        // category is smart-cast to non-null here because the first branch already caught null.
        // The delete uses catId as it was read at composition.
        deletable == true -> ConfirmDialog(ctx.t("ConfirmDelete"), ctx.fmt("DeleteCategoryConfirm", category.name), ctx,
            onConfirm = { viewModel.deleteCategory(catId) }, onDismiss = onDismiss)
    }
}

/**
 * Password prompt for a hidden formula; onUnlock checks the password, a wrong one shows
 * "IncorrectPassword" and keeps the dialog open.
 */
@Composable
internal fun UnlockDialog(formulaName: String, ctx: LocalizationManagerWrapper, onUnlock: (String) -> Boolean, onDismiss: () -> Unit) {
    // Both fields are remembered without keys, so the typed password and the error reset only when
    // the dialog leaves composition.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The password goes to onUnlock exactly as typed, without trimming. Only its Boolean result
    // decides whether the dialog closes or shows the error, and after a failure the field keeps
    // its text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ctx.fmt("UnlockFormulaTitle", formulaName)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(ctx.t("UnlockFormulaPrompt"))
                // As in CategoryNameDialog, editing clears the error. The characters are masked on
                // screen only, and the state still holds the plain text.
                OutlinedTextField(
                    value = password, onValueChange = { password = it; error = "" },
                    label = { Text(ctx.t("Password")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
                )
                if (error.isNotEmpty()) Text(error, color = Color(0xFFB91C1C))
            }
        },
        confirmButton = {
            TextButton(onClick = { if (onUnlock(password)) onDismiss() else error = ctx.t("IncorrectPassword") }) {
                Text(ctx.t("Unlock"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ctx.t("Cancel")) } }
    )
}
