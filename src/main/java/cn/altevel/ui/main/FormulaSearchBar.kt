/*
 * Search field and section header of the formulas tab. The caller owns the query: the field only
 * displays searchQuery and forwards edits.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.altevel.service.LocalizationManager

/**
 * One-line search field for formulas; every edit goes to onQueryChange, and a "ClearSearch" button
 * appears while the query is not empty.
 */
@Composable
internal fun FormulaSearchBar(searchQuery: String, onQueryChange: (String) -> Unit, onClear: () -> Unit) {
    // Clearing goes through onClear, not onQueryChange, so the caller must reset the query itself.
    // The clear button disappears once searchQuery is empty.
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onQueryChange,
        label = { Text(LocalizationManager.t("SearchFormula")) },
        placeholder = { Text(LocalizationManager.t("SearchHint")) },
        singleLine = true,
        trailingIcon = {
            if (searchQuery.isNotEmpty()) TextButton(onClick = onClear) { Text(LocalizationManager.t("ClearSearch")) }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

/** Bold title above one section of the formulas tab. */
@Composable
internal fun SectionHeader(title: String) {
    // Uses the theme's onBackground colour rather than a fixed one, unlike the other texts of this
    // tab.
    Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground)
}
