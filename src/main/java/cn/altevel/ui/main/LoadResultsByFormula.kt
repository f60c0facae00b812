/*
 * Suspending MainViewModel extension that forwards formulaId to resultDao.getByFormulaId and
 * returns its list.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.CalculationResultEntity

suspend fun MainViewModel.loadResultsByFormula(formulaId: Int): List<CalculationResultEntity> =
    resultDao.getByFormulaId(formulaId)
