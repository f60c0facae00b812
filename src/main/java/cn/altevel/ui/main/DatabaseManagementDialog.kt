/*
 * Draws the database management dialog as a single composable that switches between screens by a
 * string kept in state. The screens are "main", "switch", "create", "delete" and "mergeConflict",
 * and the shared message is shown under whichever screen is active. Document pickers and
 * create-document pickers are activity-result launchers. Their callbacks hand the picked Uri to
 * suspend helpers in the composition's coroutine scope, together with setter lambdas so those
 * helpers can write the dialog's state. A merge can set pendingMergePath and mergeSummary and move
 * to "mergeConflict", where each button calls performMerge with one action. Below the dialog,
 * importFromUri copies a document into the datasets folder under a free name, and copyUriToFile
 * copies one into the cache directory.
 */
package cn.altevel.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.altevel.data.db.AppDatabase
import cn.altevel.service.DatabaseManager
import cn.altevel.service.FormulaMergeService
import cn.altevel.service.LocalizationManager
import cn.altevel.service.MergeConflictAction
import cn.altevel.service.MergeConflictSummary
import cn.altevel.service.PlanDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * currentDb is compared by plain string equality with names from DatabaseManager.listDatabases()
 * to mark the current entry in the switch and delete lists. onDatabaseChanged runs after a
 * successful merge or a granted all-files permission, and it is passed on to several helpers.
 */
@Composable
fun DatabaseManagementDialog(
    currentDb: String,
    onDismiss: () -> Unit,
    onDatabaseChanged: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The when block below matches these exact strings. A value that matches no branch draws only
    // the message, and the Close button still appears because that value is not in the
    // hidden-screen list.
    var screen by remember { mutableStateOf("main") }
    // The message is not reset when moving between screens, so a result stays visible after
    // Cancel. Entering "create" is the one place here that blanks it.
    var message by remember { mutableStateOf("") }
    // This is a snapshot, not a live view: it is reloaded when entering switch or delete, after a
    // deletion, and after a successful merge.
    var dbs by remember { mutableStateOf(listOf<String>()) }
    var newName by remember { mutableStateOf("") }
    // Set through the merge flow's setter. performMerge returns at once while this is null, so the
    // conflict buttons do nothing after it is cleared.
    var pendingMergePath by remember { mutableStateOf<String?>(null) }
    // While this is null, the conflict screen shows zero duplicates for both counts.
    var mergeSummary by remember { mutableStateOf<MergeConflictSummary?>(null) }

    // Import/merge launchers
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { scope.launch { importDatabase(context, it, { message = it }, { dbs = it }) } } }

    // The setter lambdas let the non-composable mergeDatabase write message, pendingMergePath,
    // mergeSummary, screen and dbs in the order it chooses.
    val mergeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { scope.launch { mergeDatabase(context, onDatabaseChanged, it, { message = it }, { pendingMergePath = it }, { mergeSummary = it }, { screen = it }, { dbs = it }) } } }

    // All-files access and export
    val isAndroid11Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    // This is evaluated on every recomposition, so the grant button disappears on the next redraw
    // once DatabaseManager reports that Downloads is accessible.
    val needsAllFilesAccess = !DatabaseManager.isDownloadsAccessible()
    // The result code is ignored; the callback checks the actual permission with
    // isExternalStorageManager. onDatabaseChanged fires only on Android 11+ when the permission is
    // now held.
    val allFilesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (isAndroid11Plus && Environment.isExternalStorageManager()) { onDatabaseChanged() } }
    // The export runs synchronously inside the result callback. A false return reuses the
    // "MergeFailed" text with "export" as its argument.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri -> uri?.let { message = if (DatabaseManager.exportCurrentDatabase(context, it)) LocalizationManager.format("DbExported", it.toString()) else LocalizationManager.format("MergeFailed", "export") } }

    // Writes the plan database to the chosen document through PlanDatabase.export. Any exception
    // thrown while opening or writing becomes a failure message instead of escaping the callback.
    val exportPlanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        uri?.let {
            try {
                context.contentResolver.openOutputStream(it)?.use { os ->
                    PlanDatabase.export(context, os)
                }
                message = LocalizationManager.format("DbExported", it.toString())
            } catch (e: Exception) {
                message = LocalizationManager.format("MergeFailed", e.message ?: "")
            }
        }
    }

    // Runs in a coroutine. Both a false return and an exception from importPlanFromUri end up as a
    // failure message, and success gives the PlanDbImported text.
    val importPlanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            scope.launch {
                message = try {
                    if (importPlanFromUri(context, it)) LocalizationManager.t("PlanDbImported")
                    else LocalizationManager.format("MergeFailed", "import")
                } catch (e: Exception) { LocalizationManager.format("MergeFailed", e.message ?: "") }
            }
        }
    }

    // Merges the pending source database with the chosen conflict action
    fun performMerge(action: MergeConflictAction) {
        // The path is read before the coroutine starts, so clearing pendingMergePath later does
        // not change a merge already in flight.
        val path = pendingMergePath ?: return
        scope.launch {
            try {
                // The merge target is the AppDatabase instance for this context.
                val result = FormulaMergeService.merge(path, action, AppDatabase.getInstance(context))
                // The counts go to a toast and to the message, and the dialog returns to its main
                // screen.
                message = LocalizationManager.format("MergeResult", result.categoriesImported, result.formulasImported)
                // A toast needs the main thread, whatever thread resumed this coroutine after the merge.
                withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
                screen = "main"
                pendingMergePath = null
                mergeSummary = null
                dbs = DatabaseManager.listDatabases()
                // The caller is told of the change only on success; the catch branch below does
                // not call onDatabaseChanged.
                onDatabaseChanged()
            } catch (e: Exception) {
                message = LocalizationManager.format("MergeFailed", e.message ?: "")
                // A failure clears the pending merge and returns to the main screen with the error.
                pendingMergePath = null
                mergeSummary = null
                screen = "main"
            }
        }
    }

    // Kept as a separate lambda and passed to AlertDialog's title slot.
    val title: @Composable () -> Unit = {
        Text(LocalizationManager.t("DatabaseManagement"), fontWeight = FontWeight.Bold)
    }

    // Dismissing from outside calls onDismiss on any screen, including mid-conflict. The
    // remembered state, including a pending merge, lasts only while this composable stays in
    // composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 350.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each branch draws its own content; the message block after this when is shared
                // by all of them.
                when (screen) {
                    "main" -> {
                        Text(LocalizationManager.t("CurrentDb") + ": " + currentDb,
                            color = Color(0xFF0F766E), fontSize = 14.sp)
                        // Shows the folder that DatabaseManager reports, in small grey text under
                        // the current name.
                        Text(DatabaseManager.getFolderPath(), color = Color.Gray, fontSize = 10.sp)
                        Spacer(Modifier.height(4.dp))

                        DatabaseAction(LocalizationManager.t("SwitchDb")) {
                            // Reloads the list before showing it, so databases added or removed
                            // since the last visit appear.
                            dbs = DatabaseManager.listDatabases(); screen = "switch"
                        }
                        DatabaseAction(LocalizationManager.t("CreateDb")) {
                            // Clearing newName and message on entry keeps a previous error or
                            // typed name from showing on a new create attempt.
                            newName = ""; message = ""; screen = "create"
                        }
                        DatabaseAction(LocalizationManager.t("CreateGbtDb")) {
                            // Runs in a coroutine and receives onDismiss as well as
                            // onDatabaseChanged.
                            scope.launch { showGbtDatabaseResult(context, onDatabaseChanged, onDismiss) }
                        }
                        if (needsAllFilesAccess) {
                            OutlinedButton(
                                onClick = {
                                    if (isAndroid11Plus) {
                                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                                        // The "package:" Uri opens the settings entry for this
                                        // app's own package.
                                        intent.data = Uri.parse("package:${context.packageName}")
                                        allFilesLauncher.launch(intent)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().height(44.dp)
                            ) {
                                Text(LocalizationManager.t("GrantStorage"), fontSize = 14.sp)
                            }
                        }
                        DatabaseAction(LocalizationManager.t("ImportDb")) { importLauncher.launch(arrayOf("*/*")) }
                        DatabaseAction(LocalizationManager.t("MergeDB")) { mergeLauncher.launch(arrayOf("*/*")) }
                        DatabaseAction(LocalizationManager.t("DeleteDb")) {
                            dbs = DatabaseManager.listDatabases(); screen = "delete"
                        }
                        DatabaseAction(LocalizationManager.t("ExportCurrentDb")) {
                            // Only a suggested name; the user can change it in the system picker
                            // before the Uri comes back.
                            exportLauncher.launch("formula_manager.db")
                        }
                        DatabaseAction(LocalizationManager.t("ExportPlanDb")) {
                            exportPlanLauncher.launch("app_plans.db")
                        }
                        DatabaseAction(LocalizationManager.t("ImportPlanDb")) {
                            importPlanLauncher.launch(arrayOf("*/*"))
                        }
                    }

                    "switch" -> {
                        Text(LocalizationManager.t("SwitchDb") + ":", fontWeight = FontWeight.Bold)
                        // An empty list shows the NoDatabases text instead of rows.
                        if (dbs.isEmpty()) {
                            Text(LocalizationManager.t("NoDatabases"), color = Color.Gray)
                        } else {
                            dbs.forEach { name ->
                                val isCurrent = name == currentDb
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Text(name, modifier = Modifier.weight(1f),
                                        color = if (isCurrent) Color(0xFF0F766E) else Color.Unspecified,
                                        fontSize = 14.sp)
                                    if (!isCurrent) {
                                        TextButton(onClick = {
                                            scope.launch { switchDatabaseAndDismiss(context, name, onDatabaseChanged, onDismiss) }
                                        }) { Text(LocalizationManager.t("Switch"), fontSize = 13.sp) }
                                    } else {
                                        Text(LocalizationManager.t("Active"), color = Color(0xFF0F766E), fontSize = 12.sp)
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                        // Returns to the main screen; the message from this screen stays visible
                        // there.
                        TextButton(onClick = { screen = "main" }) {
                            Text(LocalizationManager.t("Cancel"))
                        }
                    }

                    "create" -> {
                        Text(LocalizationManager.t("DbNamePrompt"), fontWeight = FontWeight.Bold)
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { newName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(LocalizationManager.t("Name")) },
                            singleLine = true
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(onClick = { screen = "main" }) {
                                Text(LocalizationManager.t("Cancel"))
                            }
                            Button(
                                onClick = {
                                    val trimmed = newName.trim()
                                    if (trimmed.isBlank()) return@Button
                                    if (trimmed.any { it in "\\/:*?\"<>|" } || trimmed == "." || trimmed == "..") {
                                        message = LocalizationManager.t("InvalidDbName")
                                        return@Button
                                    }
                                    if (DatabaseManager.listDatabases().contains(trimmed)) {
                                        message = LocalizationManager.format("DbAlreadyExists", trimmed)
                                        return@Button
                                    }
                                    scope.launch { createDatabaseAndReset(context, trimmed, onDatabaseChanged, { newName = it }, { dbs = it }, { message = it }) }
                                },
                                enabled = newName.isNotBlank()
                            ) { Text(LocalizationManager.t("Create")) }
                        }
                    }

                    "delete" -> {
                        Text(LocalizationManager.t("DeleteDb"), fontWeight = FontWeight.Bold)
                        if (dbs.isEmpty()) {
                            Text(LocalizationManager.t("NoDatabases"), color = Color.Gray)
                        } else {
                            for (name in dbs) {
                                // The current database cannot be deleted: its row shows InUse in
                                // place of a Delete button.
                                val isCurrent = name == currentDb
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Text(name, modifier = Modifier.weight(1f), fontSize = 14.sp)
                                    if (!isCurrent) {
                                        Button(
                                            onClick = { DatabaseManager.delete(name); dbs = DatabaseManager.listDatabases(); message = LocalizationManager.format("DeletedDb", name) },
                                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB91C1C)),
                                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
                                        ) { Text(LocalizationManager.t("Delete"), fontSize = 12.sp) }
                                    } else {
                                        Text(LocalizationManager.t("InUse"), color = Color(0xFFB91C1C), fontSize = 12.sp)
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                        TextButton(onClick = { screen = "main" }) {
                            Text(LocalizationManager.t("Cancel"))
                        }
                    }

                    "mergeConflict" -> {
                        // Read once into a local so both counts come from the same summary; a null
                        // summary shows 0 and 0.
                        val summary = mergeSummary
                        Text(
                            LocalizationManager.format("MergeConflictMessage",
                                summary?.categoryDuplicates ?: 0,
                                summary?.formulaDuplicates ?: 0),
                            fontSize = 13.sp)
                        // Each of the three buttons maps directly to one MergeConflictAction value
                        // passed to performMerge.
                        OutlinedButton(
                            onClick = { performMerge(MergeConflictAction.KeepCurrent) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(LocalizationManager.t("KeepCurrent")) }
                        OutlinedButton(
                            onClick = { performMerge(MergeConflictAction.KeepAll) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(LocalizationManager.t("KeepAll")) }
                        OutlinedButton(
                            onClick = { performMerge(MergeConflictAction.KeepImported) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(LocalizationManager.t("KeepImported")) }
                        // Clearing both values here means a later performMerge call finds no path
                        // and returns without merging.
                        TextButton(onClick = { pendingMergePath = null; mergeSummary = null; screen = "main" }) {
                            Text(LocalizationManager.t("Cancel"))
                        }
                    }
                }
                // Results and errors are shown under every screen, so a refused name or a
                // deletion is visible where it happened.
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(message, color = Color(0xFF0F766E), fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            if (screen !in listOf("create", "switch", "delete", "mergeConflict")) {
                // The Close button appears only on the main screen, or any screen not listed
                // above; the listed sub-screens offer their own Cancel instead.
                TextButton(onClick = onDismiss) { Text(LocalizationManager.t("Close")) }
            }
        }
    )
}

/**
 * Gives every main-screen action the same full-width, 44 dp outlined button as the storage grant
 * button.
 */
@Composable
private fun DatabaseAction(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(44.dp)
    ) { Text(text, fontSize = 14.sp) }
}

/**
 * The import name comes from the document's display name with ".db" and then ".room" stripped. For
 * example, "recipes.room.db" becomes "recipes.room" and then "recipes". A query that fails or gives
 * no name (a file Uri) falls back to the Uri's last path segment, and then to "imported".
 */
internal fun importFromUri(context: android.content.Context, uri: Uri): String? {
    // Try to get original filename from content resolver
    var baseName = "imported"
    // Any exception from the query is swallowed, and baseName stays "imported" so the fallback
    // below runs.
    try {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val nameIdx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIdx >= 0) {
                    // getString can return null, and calling removeSuffix on it then throws inside
                    // this try. That case is swallowed and leaves "imported".
                    val name = it.getString(nameIdx).removeSuffix(".db").removeSuffix(".room")
                    if (name.isNotBlank()) baseName = name
                }
            }
        }
    } catch (_: Exception) {}
    // This fallback also runs when the display name itself reduces to "imported". For example,
    // "imported.db" becomes "imported", and the Uri's last segment is tried instead.
    if (baseName == "imported") {
        // Fallback to URI last segment
        baseName = uri.lastPathSegment?.substringAfterLast("/")?.substringBefore("?")?.removeSuffix(".db")?.removeSuffix(".room")
            ?.takeIf { it.isNotBlank() } ?: "imported"
    }
    // Keep only the final name component so the file stays in the datasets folder
    baseName = baseName.substringAfterLast('/').substringAfterLast('\\')
    // Blank, "." and ".." are replaced by "imported". A name like "a/" reduces to "" at the line
    // above and lands here.
    if (baseName.isBlank() || baseName == "." || baseName == "..") baseName = "imported"
    // Ensure unique name
    val datasetsDir = DatabaseManager.getDatasetsDir()
    var destFile = File(datasetsDir, "$baseName.db")
    var counter = 2
    // The counter starts at 2. If "recipes.db" and "recipes_2.db" exist, the loop stops at
    // "recipes_3.db".
    while (destFile.exists()) {
        destFile = File(datasetsDir, "${baseName}_$counter.db")
        counter++
    }
    // When no stream can be opened, null is returned before anything is written, so no empty file
    // is left behind.
    val input = context.contentResolver.openInputStream(uri) ?: return null
    // Both streams are closed by use, even when copyTo throws. The exception then propagates to
    // the caller.
    input.use { destFile.outputStream().use { output -> input.copyTo(output) } }
    // Returns the stored name without ".db", for example "recipes_2", the form used for other
    // database names in this dialog.
    return destFile.nameWithoutExtension
}

/** Copies the picked document into the cache directory and returns the copy's path, or null when it cannot be read. */
internal fun copyUriToFile(context: android.content.Context, uri: Uri, prefix: String): String? {
    // When the document cannot be opened, no temporary file is created.
    val input = context.contentResolver.openInputStream(uri) ?: return null
    // The millisecond timestamp keeps repeated copies with the same prefix apart. The extension is
    // always ".db", whatever the source file is named.
    val tmpFile = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.db")
    // Exceptions from reading or writing are not caught here and reach the caller.
    input.use { tmpFile.outputStream().use { output -> input.copyTo(output) } }
    return tmpFile.absolutePath
}
