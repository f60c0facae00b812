/*
 * Suspending MainViewModel extension that returns catDao.getAll() unchanged, with no filtering or
 * sorting added here.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.CategoryEntity

suspend fun MainViewModel.loadAllCategories(): List<CategoryEntity> = catDao.getAll()
