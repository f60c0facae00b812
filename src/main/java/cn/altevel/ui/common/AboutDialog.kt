/*
 * Shows an alert dialog with the app version looked up at run time and fixed teal lines for the
 * licence and privacy texts; its one button and any dismiss both call onDismiss.
 */
package cn.altevel.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.altevel.service.LocalizationManager

/**
 * The About dialog: "AboutTitle", "AboutMessage" filled with the installed app's versionName, and the
 * open-source licence and privacy policy entries. onDismiss closes it.
 */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered per context, so the package lookup runs once; a failed lookup or a null
    // versionName becomes an empty string.
    val version = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    }
    val lm = LocalizationManager
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(lm.t("AboutTitle")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The version is passed as the format argument of "AboutMessage".
                Text(lm.format("AboutMessage", version))
                Text(lm.t("OpenSourceLicenses"), color = Color(0xFF0F766E))
                Text(lm.t("PrivacyPolicy"), color = Color(0xFF0F766E))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(lm.t("Close")) } }
    )
}
