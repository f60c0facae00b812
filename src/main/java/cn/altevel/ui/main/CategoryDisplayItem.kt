/*
 * Holds a category's id, name and label; toString yields only displayName.
 */
package cn.altevel.ui.main

data class CategoryDisplayItem(
    val id: Int,
    val name: String,
    val displayName: String
) {
    override fun toString(): String = displayName
}
