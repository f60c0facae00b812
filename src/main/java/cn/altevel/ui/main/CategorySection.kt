/*
 * Category panel of the formulas tab: a row of action buttons above a scrollable card that lists
 * the categories in the order given. The caller holds the selection. Tapping a row only reports
 * its id through onCategorySelected, and the highlight follows selectedCategoryId on the next
 * composition. Any indentation comes entirely from the displayName supplied; this code adds none.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.altevel.service.LocalizationManager

/**
 * The category tree as an indented list (CategoryDisplayItem.displayName) with the selected row
 * highlighted, and buttons to add a root category, add a subcategory, rename and delete. Rename,
 * delete and add-sub need a selected category.
 */
@Composable
internal fun CategorySection(
    categories: List<CategoryDisplayItem>,
    selectedCategoryId: Int,
    onCategorySelected: (Int) -> Unit,
    onAddRootCategory: () -> Unit,
    onAddSubCategory: () -> Unit,
    onEditCategory: () -> Unit,
    onDeleteCategory: () -> Unit
) {
    val lm = LocalizationManager
    // Only ids above zero count as a selection, so 0 or a negative id disables Add, Edit and
    // Delete. AddRoot is always enabled.
    val hasSelection = selectedCategoryId > 0
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SmallButton(lm.t("AddRoot"), onAddRootCategory)
        SmallButton(lm.t("Add"), onAddSubCategory, enabled = hasSelection)
        SmallButton(lm.t("Edit"), onEditCategory, enabled = hasSelection)
        SmallButton(lm.t("Delete"), onDeleteCategory, enabled = hasSelection, containerColor = Color(0xFFB91C1C))
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // The list is capped at 260dp. A longer list scrolls inside the card instead of pushing
        // the sections below it further down.
        Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
            categories.forEach { cat ->
                val selected = cat.id == selectedCategoryId
                // Rows are matched to the selection by id, so if no id matches, no row is
                // highlighted.
                Text(
                    cat.displayName,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) Color(0xFF0F766E) else Color(0xFF334155),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (selected) Color(0xFF0F766E).copy(alpha = 0.12f) else Color.Transparent)
                        .clickable { onCategorySelected(cat.id) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
    }
}
