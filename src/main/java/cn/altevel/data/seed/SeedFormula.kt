package cn.altevel.data.seed

/** 公式种子数据 */
data class SeedFormula(
    val categoryName: String,
    val name: String,
    val expression: String,
    val description: String = "",
    val symbolDescription: String = "",
    val unit: String = "",
    val variables: List<SeedVariable> = emptyList(),
)
