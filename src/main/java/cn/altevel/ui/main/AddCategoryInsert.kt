/*
 * Inserts a new category with a sort order one past the highest among its siblings.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.CategoryEntity

suspend fun addCategoryInsert(parentId: Int?, model: MainViewModel, name: String): Long {
    // A null parent means a root category, whose maximum comes from a separate query.
    val maxSort = if (parentId == null) model.catDao.getMaxRootSortOrder() else model.catDao.getMaxSortOrder(parentId)
    return model.catDao.insert(CategoryEntity(name = name, parentId = parentId, sortOrder = maxSort + 1))
}
