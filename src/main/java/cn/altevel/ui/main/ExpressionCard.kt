/*
 * Read-only summary of one FormulaEntity, drawn as a card of stacked texts whose labels come from
 * ctx. Apart from the expression fallback, every line either shows a field as it is or leaves it
 * out.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.altevel.data.db.FormulaEntity

/**
 * Card describing the selected formula: name, expression (or the lookup kind for table formulas),
 * result name, result unit, description and symbol description; blank parts are left out.
 */
@Composable
internal fun ExpressionCard(formula: FormulaEntity, ctx: LocalizationManagerWrapper) {
    // A non-blank expression is shown as it is. A blank one falls back by formulaType: for
    // example, type 2 shows the Lookup3D label, and any type other than 1 or 2 leaves nothing
    // after the prefix.
    val expression = formula.expression.ifBlank {
        when (formula.formulaType) { 1 -> ctx.t("Lookup2D"); 2 -> ctx.t("Lookup3D"); else -> "" }
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(formula.name, fontWeight = FontWeight.Bold, color = Color(0xFF1E293B))
            // The expression line is always drawn, even when the fallback is empty and only the
            // prefix remains.
            Text(ctx.t("ExpressionPrefix") + expression, fontFamily = FontFamily.Monospace, color = Color(0xFF0F766E))
            // Only ResultName gets ": " added here. ResultUnit and ExpressionPrefix are joined
            // directly, so those localized strings must carry any separator themselves.
            if (formula.resultName.isNotBlank()) Text(ctx.t("ResultName") + ": " + formula.resultName, color = Color(0xFF334155))
            if (formula.unit.isNotBlank()) Text(ctx.t("ResultUnit") + formula.unit, color = Color(0xFF334155))
            if (formula.description.isNotBlank()) Text(formula.description, color = Color(0xFF475569))
            if (formula.symbolDescription.isNotBlank()) {
                Text(formula.symbolDescription, fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = Color(0xFF475569))
            }
        }
    }
}
