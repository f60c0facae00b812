/*
 * Runs DatabaseManager.createGbt26281Database on the IO dispatcher, so file work stays off the
 * caller's thread, and returns its Boolean.
 */
package cn.altevel.ui.main

import android.content.Context

import cn.altevel.service.DatabaseManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createGbtDatabaseOnIo(context: Context): Boolean = withContext(Dispatchers.IO) {
    DatabaseManager.createGbt26281Database(context)
}
