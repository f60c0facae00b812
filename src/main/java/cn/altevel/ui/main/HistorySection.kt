/*
 * History list of saved calculation results. Each record gets one card, in the order given,
 * showing its time, value and optional note, plus a delete button.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.altevel.data.db.CalculationResultEntity
import cn.altevel.service.LocalizationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The saved results of the selected formula, each with its time, value, note and a delete button
 * that passes the record id to onDeleteResult; "NoHistory" when there are none.
 */
@Composable
internal fun HistorySection(results: List<CalculationResultEntity>, onDeleteResult: (Int) -> Unit) {
    val lm = LocalizationManager
    if (results.isEmpty()) {
        Text(lm.t("NoHistory"), color = Color(0xFF9CA3AF))
        // This early return means that with no records nothing else is composed, not even an empty
        // card.
        return
    }
    // A new formatter is created on each composition and uses the device locale. createdAt is
    // formatted as epoch milliseconds, which is what saveResult stores.
    val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    results.forEach { r ->
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the texts all the width the delete button leaves free, so long
                // notes wrap instead of pushing the button off the card.
                Column(Modifier.weight(1f)) {
                    Text(lm.t("Time") + ": " + timeFormat.format(Date(r.createdAt)), fontSize = 12.sp, color = Color(0xFF475569))
                    Text(lm.t("Result") + ": " + r.result, fontWeight = FontWeight.Bold, color = Color(0xFF0F766E))
                    if (r.note.isNotBlank()) Text(lm.t("Note") + ": " + r.note, color = Color(0xFF334155))
                }
                // Deletion passes only the record id and asks for no confirmation here.
                SmallButton(lm.t("Delete"), { onDeleteResult(r.id) }, containerColor = Color(0xFFB91C1C))
            }
        }
    }
}
