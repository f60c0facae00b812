package cn.altevel.ui.main

import android.content.Context

import cn.altevel.service.DatabaseManager

/**
 * Switches first, so onDatabaseChanged already sees the new database.
 */
internal suspend fun switchDatabaseAndDismiss(
    context: Context,
    selected: String,
    onDatabaseChanged: () -> Unit,
    onDismiss: () -> Unit
) {
    DatabaseManager.switchTo(context, selected)
    onDatabaseChanged()
    onDismiss()
}
