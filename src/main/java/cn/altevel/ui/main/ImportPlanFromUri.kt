/*
 * Reads a plan from a content Uri on the IO dispatcher and passes it to PlanDatabase, reporting
 * the outcome as a Boolean.
 */
package cn.altevel.ui.main

import android.content.Context
import android.net.Uri

import cn.altevel.service.PlanDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPlanFromUri(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
    // If the resolver yields no stream, no import runs and the result is false.
    context.contentResolver.openInputStream(uri)?.let { input ->
        PlanDatabase.importFrom(context, input)
    } ?: false
}
