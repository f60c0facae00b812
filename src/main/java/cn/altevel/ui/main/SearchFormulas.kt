/*
 * Passes keyword to formulaDao.search without trimming it, so an empty keyword is forwarded as is.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.FormulaEntity

suspend fun MainViewModel.searchFormulas(keyword: String): List<FormulaEntity> =
    formulaDao.search(keyword)
