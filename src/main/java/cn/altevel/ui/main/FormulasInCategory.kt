/*
 * Suspending MainViewModel extension that passes catId straight to formulaDao.getByCategoryId and
 * returns its list.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.FormulaEntity

suspend fun MainViewModel.formulasInCategory(catId: Int): List<FormulaEntity> =
    formulaDao.getByCategoryId(catId)
