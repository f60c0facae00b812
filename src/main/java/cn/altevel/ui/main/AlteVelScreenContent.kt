/*
 * Builds the main screen body as a composable that takes the scaffold's inner padding and lays
 * out, in one scrolling column, a search bar, the category tree, the formula list and, for an open
 * unlocked formula, its expression, inputs and history. All data is read from the view model, and
 * user actions go back to its methods. Dialogs are not drawn here; they are only requested by
 * setting the MutableState flags, which the caller owns. Search mode, meaning a non-blank query,
 * swaps the formula list for search results.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.altevel.data.db.FormulaVariableEntity

/**
 * Returns a lambda instead of emitting UI, so it can be passed as a content slot. The inner
 * padding is applied before verticalScroll, so the scrolling area stays inside the bars, while the
 * 16 dp padding after it scrolls with the content.
 */
@Composable
internal fun AlteVelScreenContent(
    viewModel: MainViewModel,
    ctx: LocalizationManagerWrapper,
    onNavigateToEditor: (Int, Int?, List<FormulaVariableEntity>, String?) -> Unit,
    showAddCategoryDialog: MutableState<Boolean>,
    newCategoryName: MutableState<String>,
    addAsSubCategory: MutableState<Boolean>,
    showEditCategoryDialog: MutableState<Boolean>,
    showDeleteCategoryConfirm: MutableState<Boolean>,
    showDeleteFormulaConfirm: MutableState<Boolean>,
    showUnlockDialog: MutableState<Boolean>
): @Composable (PaddingValues) -> Unit =
    { innerPadding ->
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 搜索区
        FormulaSearchBar(
            searchQuery = viewModel.searchQuery,
            onQueryChange = { viewModel.onSearchQueryChange(it) },
            onClear = { viewModel.clearSearch() }
        )

        // 分类区
        SectionHeader(ctx.t("CategoryTitle"))
        CategorySection(
            categories = viewModel.categories,
            selectedCategoryId = viewModel.selectedCategoryId,
            onCategorySelected = { viewModel.selectCategory(it) },
            onAddRootCategory = {
                showAddCategoryDialog.value = true
                newCategoryName.value = ""
                addAsSubCategory.value = false
            },
            onAddSubCategory = {
                if (viewModel.selectedCategoryId > 0) {
                    // Uses the same dialog as the root add, but only opens when a category is
                    // selected (id above zero); addAsSubCategory makes the dialog add under it.
                    showAddCategoryDialog.value = true
                    // Clearing the name on every open means the dialog never shows text left over
                    // from an earlier add.
                    newCategoryName.value = ""
                    addAsSubCategory.value = true
                }
            },
            onEditCategory = { showEditCategoryDialog.value = true },
            onDeleteCategory = { showDeleteCategoryConfirm.value = true }
        )

        // 公式区（搜索/浏览）
        val isSearching = viewModel.searchQuery.isNotBlank()
        // In search mode each search result contributes its formula. A query of only spaces is
        // blank, so it still shows viewModel.formulas.
        val formulasForShow = if (isSearching)
            viewModel.searchResults.map { it.formula } else viewModel.formulas
        SectionHeader(
            if (isSearching) ctx.fmt("SearchResultCount", viewModel.searchResults.size)
            else ctx.t("FormulaList")
        )
        // Adding needs a selected category (id above zero) and no active search. The category path
        // map, keyed by formula id, is filled only while searching; if two results share an id,
        // associate keeps the last one. The empty text picks between no formulas, searching and no
        // results.
        FormulaSection(
            formulas = formulasForShow,
            selectedFormula = viewModel.selectedFormula,
            isLockedFormula = viewModel.isLockedFormula,
            unlockedFormulaIds = viewModel.unlockedIds,
            canAddFormula = viewModel.selectedCategoryId > 0 && !isSearching,
            onFormulaSelected = { viewModel.openFormula(it) },
            onAddFormula = {
                if (viewModel.selectedCategoryId > 0) {
                    // A null formula id, empty variable list and null password hash open the
                    // editor for a new formula in the selected category.
                    onNavigateToEditor(viewModel.selectedCategoryId, null, emptyList(), null)
                }
            },
            onEditFormula = {
                viewModel.selectedFormula?.let { formula ->
                    if (!viewModel.isLockedFormula) {
                        // Passes the selected formula's id, its loaded variables and its stored
                        // password hash. Nothing happens when no formula is selected or it is
                        // still locked.
                        onNavigateToEditor(viewModel.selectedCategoryId, formula.id, viewModel.selectedFormulaVars, formula.passwordHash)
                    }
                }
            },
            onDeleteFormula = { showDeleteFormulaConfirm.value = true },
            onUnlockFormula = { showUnlockDialog.value = true },
            formulaCategoryPathMap = if (isSearching)
                viewModel.searchResults.associate { it.formula.id to it.categoryPath } else emptyMap(),
            emptyText = if (!isSearching) ctx.t("NoFormulas")
                else if (viewModel.isSearchRunning) ctx.t("Searching")
                else ctx.t("NoSearchResults"),
            minHeight = if (isSearching) 300.dp else 200.dp
        )

        // 表达式显示区
        if (!viewModel.isLockedFormula && viewModel.selectedFormula != null) {
            SectionHeader(ctx.t("Expression"))
            // The !! relies on the null check in the condition just above. This block and the two
            // below share that condition, so a locked or missing formula hides the expression,
            // inputs and history together.
            ExpressionCard(formula = viewModel.selectedFormula!!, ctx = ctx)
        }

        // 输入区
        if (!viewModel.isLockedFormula && viewModel.selectedFormula != null) {
            SectionHeader(ctx.t("InputAndCalculate"))
            // Save is enabled only once lastResult is non-null. The note is written straight to
            // the view model's noteText property, not through a method.
            CalculationSection(
                vars = viewModel.selectedFormulaVars,
                inputValues = viewModel.inputValues,
                onInputUpdated = { key, value -> viewModel.updateInputValue(key, value) },
                noteText = viewModel.noteText,
                onNoteChanged = { viewModel.noteText = it },
                onCalculate = { viewModel.calculate() },
                onSave = { viewModel.saveResult() },
                canSave = viewModel.lastResult != null,
                resultText = viewModel.resultText,
                statusText = viewModel.statusText
            )
        }

        // 历史面板
        if (!viewModel.isLockedFormula && viewModel.selectedFormula != null) {
            SectionHeader(ctx.t("History"))
            // A history entry is deleted directly through the view model, with no confirmation
            // flag, unlike formula and category deletes.
            HistorySection(
                results = viewModel.results,
                onDeleteResult = { viewModel.deleteResult(it) }
            )
        }
    }
}
