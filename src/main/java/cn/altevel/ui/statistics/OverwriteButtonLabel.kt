/*
 * Shows the localized "Overwrite" text, looked up through manager.t, as a button label.
 */
package cn.altevel.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.altevel.service.LocalizationManager

@Composable fun OverwriteButtonLabel(manager: LocalizationManager) { Text(manager.t("Overwrite")) }
