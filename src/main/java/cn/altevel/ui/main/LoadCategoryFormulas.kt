/*
 * Loads the formulas of whichever category id the model currently holds as selected.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.FormulaEntity

suspend fun loadCategoryFormulas(model: MainViewModel): List<FormulaEntity> = model.formulaDao.getByCategoryId(model.selectedCategoryId)
