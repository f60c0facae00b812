/*
 * Owns the dialog flags of the formulas tab as remembered states and passes them to the top bar
 * actions and the content, which set them; each set flag then composes its dialog below the
 * Scaffold. The ViewModel obtained through viewModel() holds the data, and every dialog
 * confirmation is routed to one of its methods. Dialogs that need a selected category or formula
 * close themselves when that selection is missing.
 */
package cn.altevel.ui.main

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.DatabaseManager
import cn.altevel.ui.common.AboutDialog

/**
 * The formulas tab: a Scaffold whose top bar holds the title and TopBarActions and whose body is
 * AlteVelScreenContent, plus the dialogs its flags open. A change of refreshKey (bumped by
 * MainActivity after the editor saved) reloads the formulas; a dataset change from the dataset
 * dialog reloads everything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlteVelScreen(
    refreshKey: Int,
    onNavigateToEditor: (Int, Int?, List<FormulaVariableEntity>, String?) -> Unit
) {
    val viewModel: MainViewModel = viewModel()
    val ctx = remember(viewModel) { LocalizationManagerWrapper(viewModel) }
    val showAddCategoryDialog = remember { mutableStateOf(false) }
    val newCategoryName = remember { mutableStateOf("") }
    val addAsSubCategory = remember { mutableStateOf(false) }
    val showEditCategoryDialog = remember { mutableStateOf(false) }
    val showDeleteCategoryConfirm = remember { mutableStateOf(false) }
    val showDeleteFormulaConfirm = remember { mutableStateOf(false) }
    val showUnlockDialog = remember { mutableStateOf(false) }
    val showDatabaseDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }

    // Key 0 is the first start, whose data the ViewModel already loads itself.
    LaunchedEffect(refreshKey) { if (refreshKey > 0) viewModel.reloadFormulas() }

    // AlteVelScreenContent is called here and its result becomes the Scaffold's content, along
    // with the flags it opens dialogs through.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ctx.t("AppTitle"), fontWeight = FontWeight.Bold) },
                actions = { TopBarActions(viewModel, showDatabaseDialog, showAboutDialog, ctx) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0F766E),
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        content = AlteVelScreenContent(
            viewModel, ctx, onNavigateToEditor, showAddCategoryDialog, newCategoryName, addAsSubCategory,
            showEditCategoryDialog, showDeleteCategoryConfirm, showDeleteFormulaConfirm, showUnlockDialog
        )
    )

    if (showAddCategoryDialog.value) {
        // A sub-category is added only when the box is ticked and a category is selected (id above
        // 0); otherwise parentId is null.
        val parentId = if (addAsSubCategory.value && viewModel.selectedCategoryId > 0) viewModel.selectedCategoryId else null
        CategoryNameDialog(ctx.t("AddCategoryTitle"), newCategoryName.value, { newCategoryName.value = it }, ctx,
            onConfirm = { viewModel.addCategory(it, parentId) }, onDismiss = { showAddCategoryDialog.value = false })
    }
    if (showEditCategoryDialog.value) {
        val current = viewModel.categories.find { it.id == viewModel.selectedCategoryId }
        // If the selected category is gone, the flag is cleared in an effect after composition
        // rather than composing a dialog with nothing to edit; the formula dialogs below follow
        // the same pattern.
        if (current == null) LaunchedEffect(Unit) { showEditCategoryDialog.value = false }
        else EditCategoryDialog(current, ctx, viewModel) { showEditCategoryDialog.value = false }
    }
    if (showDeleteCategoryConfirm.value) {
        DeleteCategoryDialog(viewModel, ctx) { showDeleteCategoryConfirm.value = false }
    }
    if (showDeleteFormulaConfirm.value) {
        val formula = viewModel.selectedFormula
        // The formula is captured when the dialog composes, so the delete uses that formula's id.
        if (formula == null) LaunchedEffect(Unit) { showDeleteFormulaConfirm.value = false }
        else ConfirmDialog(ctx.t("ConfirmDelete"), ctx.fmt("DeleteFormulaConfirm", formula.name), ctx,
            onConfirm = { viewModel.deleteFormula(formula.id) }, onDismiss = { showDeleteFormulaConfirm.value = false })
    }
    if (showUnlockDialog.value) {
        val formula = viewModel.selectedFormula
        if (formula == null) LaunchedEffect(Unit) { showUnlockDialog.value = false }
        else UnlockDialog(formula.name, ctx, viewModel::unlockFormula) { showUnlockDialog.value = false }
    }
    if (showDatabaseDialog.value) {
        // Read when the dialog opens and again after each change, so the dialog names the dataset in use.
        val currentDb = remember { mutableStateOf(DatabaseManager.getCurrentDbName()) }
        // After a dataset switch the ViewModel reloads first, and then the shown name is read
        // again.
        DatabaseManagementDialog(
            currentDb = currentDb.value,
            onDismiss = { showDatabaseDialog.value = false },
            onDatabaseChanged = { viewModel.reloadDatabase(); currentDb.value = DatabaseManager.getCurrentDbName() }
        )
    }
    if (showAboutDialog.value) AboutDialog { showAboutDialog.value = false }
}
