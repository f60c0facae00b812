/*
 * Deletes a single category by its id through the model's category DAO.
 */
package cn.altevel.ui.main

suspend fun deleteCategory(model: MainViewModel, catId: Int) {
    model.catDao.deleteById(catId)
}
