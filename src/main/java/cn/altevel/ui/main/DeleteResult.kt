/*
 * Deletes a single result by its id through the model's result DAO.
 */
package cn.altevel.ui.main

suspend fun deleteResult(model: MainViewModel, resultId: Int) {
    model.resultDao.deleteById(resultId)
}
