/*
 * Imports a dataset from the given URI, then reports the new name or a failure and re-reads the
 * dataset list.
 */
package cn.altevel.ui.main

import android.content.Context
import android.net.Uri

import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager

internal suspend fun importDatabase(
    context: Context,
    uri: Uri,
    setMessage: (String) -> Unit,
    setDatabases: (List<String>) -> Unit
) {
    try {
        val imported = importDatabaseNameOnIo(context, uri)
        // A null name is reported as a failed import.
        setMessage(
            imported?.let { LocalizationManager.format("ImportSuccess", it) }
                ?: LocalizationManager.t("ImportFailed")
        )
        // Refreshed even after a null result, so the list reflects storage either way.
        setDatabases(DatabaseManager.listDatabases())
    } catch (_: Exception) {
        // Any exception, even one from re-reading the list after a success message, ends with the
        // failure message, and the list stays as it was.
        setMessage(LocalizationManager.t("ImportFailed"))
    }
}
