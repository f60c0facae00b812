/*
 * Checks on the IO dispatcher whether a category has children, then passes the answer to the
 * callback back on the caller's context.
 */
package cn.altevel.ui.main

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun categoryChildrenCallback(
    model: MainViewModel,
    catId: Int,
    callback: (Boolean) -> Unit,
) {
    val hasChildren = withContext(Dispatchers.IO) { categoryHasChildren(model, catId) }
    callback(hasChildren)
}
