package cn.altevel.ui.main

import android.content.Context
import android.widget.Toast

import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the dataset and switches to it (file work on IO); on success the name field is cleared,
 * the list re-read and the caller told to reload.
 */
internal suspend fun createDatabaseAndReset(
    context: Context,
    created: String,
    onDatabaseChanged: () -> Unit,
    setNewName: (String) -> Unit,
    setDatabases: (List<String>) -> Unit,
    setMessage: (String) -> Unit
) {
    // A false result means the name is taken; the typed name and list stay unchanged.
    if (!withContext(Dispatchers.IO) { DatabaseManager.create(context, created) }) {
        setMessage(LocalizationManager.format("DbAlreadyExists", created))
        return
    }
    withContext(Dispatchers.IO) { DatabaseManager.switchTo(context, created) }
    // A toast needs the main thread, whatever thread resumed this coroutine after the IO work.
    withContext(Dispatchers.Main) { Toast.makeText(context, LocalizationManager.format("CreatedDb", created), Toast.LENGTH_LONG).show() }
    // The name field and an earlier refusal are cleared only after a successful create.
    setNewName("")
    setMessage("")
    setDatabases(DatabaseManager.listDatabases())
    onDatabaseChanged()
}
