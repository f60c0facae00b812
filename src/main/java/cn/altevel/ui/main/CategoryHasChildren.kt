/*
 * Forwards the has-children check for one category to the model's category DAO.
 */
package cn.altevel.ui.main

suspend fun categoryHasChildren(model: MainViewModel, catId: Int): Boolean = model.catDao.hasChildren(catId)
