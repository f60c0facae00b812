package cn.altevel.ui.main

import android.content.Context
import android.widget.Toast

import cn.altevel.service.LocalizationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showGbtDatabaseResult(
    context: Context,
    onDatabaseChanged: () -> Unit,
    onDismiss: () -> Unit
) {
    val ok = createGbtDatabaseOnIo(context)
    // A toast needs the main thread, whatever thread resumed this coroutine after the IO work.
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            LocalizationManager.t(if (ok) "GbtDbReady" else "GbtDbFailed"),
            Toast.LENGTH_LONG
        ).show()
    }
    // Callers are notified and the dialog closed whether creation succeeded or failed.
    onDatabaseChanged()
    onDismiss()
}
