/*
 * Moves importFromUri onto the IO dispatcher and returns its nullable String unchanged to the
 * suspended caller.
 */
package cn.altevel.ui.main

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importDatabaseNameOnIo(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    importFromUri(context, uri)
}
