/*
 * Deletes a single formula by its id through the model's formula DAO.
 */
package cn.altevel.ui.main

suspend fun deleteFormula(model: MainViewModel, formulaId: Int) {
    model.formulaDao.deleteById(formulaId)
}
