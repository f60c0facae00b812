/*
 * Formula list panel: action buttons, a scrollable card of rows, and below it an unlock prompt
 * when the selection is locked. All state comes from the caller, and every tap goes back through a
 * callback. The state includes the list, the selection, the lock flag, the ids of unlocked
 * formulas and the category path for each formula. Locking is judged in two separate ways. Each
 * row uses isHidden and unlockedFormulaIds, while the selection uses the isLockedFormula flag as
 * given. The two agree only if the caller derives them the same way.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.altevel.data.db.FormulaEntity
import cn.altevel.service.LocalizationManager

/**
 * The formula list with add/edit/delete buttons. Hidden formulas not yet unlocked carry
 * "FormulaLockedHint"; while searching each row also shows its category path. A selected locked
 * formula shows "FormulaLocked" and an Unlock button. An empty list shows emptyText.
 */
@Composable
internal fun FormulaSection(
    formulas: List<FormulaEntity>,
    selectedFormula: FormulaEntity?,
    isLockedFormula: Boolean,
    unlockedFormulaIds: Set<Int>,
    canAddFormula: Boolean,
    onFormulaSelected: (FormulaEntity) -> Unit,
    onAddFormula: () -> Unit,
    onEditFormula: () -> Unit,
    onDeleteFormula: () -> Unit,
    onUnlockFormula: () -> Unit,
    formulaCategoryPathMap: Map<Int, String>,
    emptyText: String,
    minHeight: Dp
) {
    val lm = LocalizationManager
    // Edit and Delete need a selection that is not locked. Add depends only on canAddFormula, so a
    // locked selection still allows Add.
    val canChange = selectedFormula != null && !isLockedFormula
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SmallButton(lm.t("Add"), onAddFormula, enabled = canAddFormula)
        SmallButton(lm.t("Edit"), onEditFormula, enabled = canChange)
        SmallButton(lm.t("Delete"), onDeleteFormula, enabled = canChange, containerColor = Color(0xFFB91C1C))
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // The card's height ranges from minHeight to minHeight plus 160dp. For example, a
        // minHeight of 120dp lets the card grow to 280dp before its rows start to scroll.
        Column(Modifier.fillMaxWidth().heightIn(min = minHeight, max = minHeight + 160.dp).verticalScroll(rememberScrollState())) {
            // With an empty list only emptyText is drawn, because the forEach below then adds
            // nothing.
            if (formulas.isEmpty()) {
                Text(emptyText, color = Color(0xFF9CA3AF), modifier = Modifier.padding(12.dp))
            }
            formulas.forEach { f ->
                val selected = f.id == selectedFormula?.id
                // Rows match the selection by id, so a different FormulaEntity object with the
                // same id is still highlighted.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) Color(0xFF0F766E).copy(alpha = 0.12f) else Color.Transparent)
                        .clickable { onFormulaSelected(f) }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        f.name,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) Color(0xFF0F766E) else Color(0xFF334155)
                    )
                    // The hint is decided per row: a hidden formula whose id is in
                    // unlockedFormulaIds no longer shows it.
                    if (f.isHidden && f.id !in unlockedFormulaIds) {
                        Text(lm.t("FormulaLockedHint"), fontSize = 12.sp, color = Color(0xFF9CA3AF))
                    }
                    // Ids that are absent from the map, or mapped to an empty string, get no path
                    // line.
                    formulaCategoryPathMap[f.id]?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, fontSize = 12.sp, color = Color(0xFF475569))
                    }
                }
            }
        }
    }
    // Both conditions are required, so a true isLockedFormula with no selection shows no prompt.
    if (isLockedFormula && selectedFormula != null) {
        Text(lm.t("FormulaLocked"), color = Color(0xFF475569))
        SmallButton(lm.t("Unlock"), onUnlockFormula)
    }
}
