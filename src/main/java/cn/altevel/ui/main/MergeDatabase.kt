/*
 * Merges a database picked by uri into the app database. The uri is copied to a file on the IO
 * dispatcher and checked for duplicates. When duplicates are found, the file goes to the conflict
 * screen through the setter callbacks. Otherwise it is merged at once, and the result is toasted
 * and the databases refreshed.
 */
package cn.altevel.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import cn.altevel.data.db.AppDatabase
import cn.altevel.service.DatabaseManager
import cn.altevel.service.FormulaMergeService
import cn.altevel.service.LocalizationManager
import cn.altevel.service.MergeConflictAction
import cn.altevel.service.MergeConflictSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mergeDatabase(
    context: Context,
    onDatabaseChanged: () -> Unit,
    uri: Uri,
    setMessage: (String) -> Unit,
    setPendingMergePath: (String?) -> Unit,
    setMergeSummary: (MergeConflictSummary?) -> Unit,
    setScreen: (String) -> Unit,
    setDatabases: (List<String>) -> Unit
) {
    try {
        val path = withContext(Dispatchers.IO) { copyUriToFile(context, uri, "merge") }
        if (path == null) {
            setMessage(LocalizationManager.t("MergeFileNotFound"))
            return
        }
        // The duplicate check and merge run outside the IO block, on the caller's dispatcher.
        val summary = FormulaMergeService.checkForDuplicates(path, AppDatabase.getInstance(context))
        if (summary.hasDuplicates) {
            // Let the user decide how to resolve the conflicts
            setPendingMergePath(path)
            setMergeSummary(summary)
            setScreen("mergeConflict")
        } else {
            // No duplicates were found, so the merge applies immediately using KeepCurrent.
            val result = FormulaMergeService.merge(path, MergeConflictAction.KeepCurrent, AppDatabase.getInstance(context))
            val text = LocalizationManager.format("MergeResult", result.categoriesImported, result.formulasImported)
            // A toast needs the main thread, whatever thread resumed this coroutine after the IO work.
            withContext(Dispatchers.Main) { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
            // The counts also stay in the dialog's message.
            setMessage(text)
            setDatabases(DatabaseManager.listDatabases())
            onDatabaseChanged()
        }
    } catch (e: Exception) {
        // Any exception from copying, checking, merging or listing lands here, and a null
        // exception message is passed as an empty argument.
        setMessage(LocalizationManager.format("MergeFailed", e.message ?: ""))
    }
}
