package cn.altevel.data.seed

/** 公式变量种子数据 */
data class SeedVariable(
    val name: String,
    val displayName: String,
    val unit: String = "",
    val defaultValue: Double? = null,
    val description: String = "",
)
