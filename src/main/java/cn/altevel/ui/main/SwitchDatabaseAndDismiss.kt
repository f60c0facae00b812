package cn.altevel.ui.main

import android.content.Context

import cn.altevel.service.DatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches first (file work on IO), so onDatabaseChanged already sees the new database.
 */
internal suspend fun switchDatabaseAndDismiss(
    context: Context,
    selected: String,
    onDatabaseChanged: () -> Unit,
    onDismiss: () -> Unit
) {
    withContext(Dispatchers.IO) { DatabaseManager.switchTo(context, selected) }
    onDatabaseChanged()
    onDismiss()
}
