/*
 * Runs the same formulaDao.getByCategoryId query as formulasInCategory, keyed by the category
 * entity's id instead of a raw id.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaEntity

suspend fun MainViewModel.formulasOf(child: CategoryEntity): List<FormulaEntity> =
    formulaDao.getByCategoryId(child.id)
