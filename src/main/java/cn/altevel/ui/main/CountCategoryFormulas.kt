/*
 * Returns the formula DAO's count of formulas filed under one category id.
 */
package cn.altevel.ui.main

suspend fun countCategoryFormulas(model: MainViewModel, catId: Int): Int = model.formulaDao.countByCategoryId(catId)
