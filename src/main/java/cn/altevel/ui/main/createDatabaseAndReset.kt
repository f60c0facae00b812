package cn.altevel.ui.main

import android.content.Context
import android.widget.Toast

import cn.altevel.service.DatabaseManager
import cn.altevel.service.LocalizationManager

internal suspend fun createDatabaseAndReset(
    context: Context,
    created: String,
    onDatabaseChanged: () -> Unit,
    setNewName: (String) -> Unit,
    setDatabases: (List<String>) -> Unit,
    setMessage: (String) -> Unit
) {
    // A false result means the name is taken; the typed name and list stay unchanged.
    if (!DatabaseManager.create(context, created)) {
        setMessage(LocalizationManager.format("DbAlreadyExists", created))
        return
    }
    DatabaseManager.switchTo(context, created)
    Toast.makeText(context, LocalizationManager.format("CreatedDb", created), Toast.LENGTH_LONG).show()
    // The name field is cleared only after a successful create.
    setNewName("")
    setDatabases(DatabaseManager.listDatabases())
    onDatabaseChanged()
}
