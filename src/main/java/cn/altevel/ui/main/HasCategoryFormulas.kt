/*
 * Checks whether a category holds any formulas and reports the answer through a callback, so
 * callers that are not in a coroutine can use it.
 */
package cn.altevel.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 检查分类是否包含公式，通过 callback 返回结果 */
fun MainViewModel.hasCategoryFormulas(catId: Int, callback: (Boolean) -> Unit) {
    viewModelScope.launch {
        // The count runs on IO; the callback then resumes on viewModelScope's main dispatcher and
        // is skipped if the scope is cancelled.
        val count = withContext(Dispatchers.IO) { countCategoryFormulas(this@hasCategoryFormulas, catId) }
        // A count of 0 gives false, and any positive count gives true.
        callback(count > 0)
    }
}
