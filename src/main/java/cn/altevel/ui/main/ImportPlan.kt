/*
 * Imports a plan from a content uri on the IO dispatcher, then either recreates the hosting
 * activity or writes a localized failure into the shared message state.
 */
package cn.altevel.ui.main

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.altevel.service.LocalizationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importPlan(context: Context, uri: Uri, message: MutableState<String>) {
    val success = withContext(Dispatchers.IO) {
        importPlanFromUri(context, uri)
    }
    // With a context that is not an Activity, a successful import recreates nothing and leaves the
    // message unchanged.
    if (success) {
        // Restart the activity so the imported database is picked up
        (context as? Activity)?.recreate()
    } else {
        message.value = LocalizationManager.format("MergeFailed", "import")
    }
}
