package cn.altevel.service

/**
 * 多步计算方案数据模型。
 * 每个计划包含一个名称和多个步骤，每个步骤链接一个已有公式。
 */
data class StepCalcPlan(
    val id: Long,
    val name: String,
    /** 有序步骤列表 */
    val steps: List<StepFormulaRef>,
    /** 表达式列表 */
    val expressions: List<String>,
    /** 表达式的显示名列表 */
    val expressionNames: List<String> = emptyList(),
    /** 表达式的变量单位列表 */
    val expressionUnits: List<String> = emptyList(),
    /** 英文名（非英文环境下使用 [name]） */
    val nameEn: String? = null,
    /** 是否为内置方案 */
    val builtin: Boolean? = null,
) {
    /** 根据当前语言返回本地化名称 */
    fun localizedName(): String =
        if (LocalizationManager.isEnglish && nameEn != null) nameEn else name
}
