/*
 * Renames a category by updating a copy of its stored row; an id with no row changes nothing.
 */
package cn.altevel.ui.main

suspend fun editCategoryName(model: MainViewModel, catId: Int, newName: String) {
    val cat = model.catDao.getById(catId)
    if (cat != null) model.catDao.update(cat.copy(name = newName))
}
