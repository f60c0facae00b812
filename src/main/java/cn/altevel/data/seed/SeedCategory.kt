package cn.altevel.data.seed

/** 分类种子数据 */
data class SeedCategory(
    val name: String,
    val parentName: String? = null,
    val sortOrder: Int = 0,
)
