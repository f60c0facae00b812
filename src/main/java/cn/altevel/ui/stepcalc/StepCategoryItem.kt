package cn.altevel.ui.stepcalc

/** 分步计算面板用的分类列表项 */
data class StepCategoryItem(
    val id: Int,
    val name: String,
    val displayName: String
)
