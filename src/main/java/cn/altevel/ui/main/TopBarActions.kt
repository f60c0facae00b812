/*
 * Draws the top bar's action buttons: a language toggle forwarded to the view model, plus database
 * and about icons that open their dialogs by setting caller-owned flags.
 */
package cn.altevel.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.altevel.ui.common.LanguageButton

/**
 * The RowScope receiver means this can only be called inside a Row scope, where the buttons are
 * laid out in call order.
 */
@Composable
internal fun RowScope.TopBarActions(
    viewModel: MainViewModel,
    showDatabaseDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    ctx: LocalizationManagerWrapper
) {
    LanguageButton(onToggle = viewModel::toggleLanguage)

    // The click only sets the flag to true; nothing here resets it to false.
    IconButton(onClick = { showDatabaseDialog.value = true }) {
        Icon(imageVector = Icons.Default.Storage, contentDescription = null)
    }

    IconButton(onClick = { showAboutDialog.value = true }) {
        // The label is looked up by the "About" key on each recomposition.
        Icon(imageVector = Icons.Default.Info, contentDescription = ctx.t("About"))
    }
}
