/*
 * Suspending MainViewModel extension that passes catId straight to catDao.getByParentId and
 * returns its list.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.CategoryEntity

suspend fun MainViewModel.childCategories(catId: Int): List<CategoryEntity> =
    catDao.getByParentId(catId)
