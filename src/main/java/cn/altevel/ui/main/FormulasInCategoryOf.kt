/*
 * Reads the given formula's categoryId and runs the same formulaDao.getByCategoryId query as
 * formulasInCategory.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.FormulaEntity

suspend fun MainViewModel.formulasInCategoryOf(formula: FormulaEntity): List<FormulaEntity> =
    formulaDao.getByCategoryId(formula.categoryId)
