/*
 * Links one step to a formula and holds its variable values.
 */
package cn.altevel.service

data class StepFormulaRef(
    val symbol: String,
    val formulaId: Int,
    val formulaName: String,
    /** 变量名 → 值 */
    val values: Map<String, String> = emptyMap()
)
