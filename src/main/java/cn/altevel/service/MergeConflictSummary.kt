/*
 * Counts duplicate categories and formulas; hasDuplicates is true when either count is positive.
 */
package cn.altevel.service

/** 合并前扫描出的重复分类与重复公式计数。 */
data class MergeConflictSummary(
    val categoryDuplicates: Int,
    val formulaDuplicates: Int,
) {
    val hasDuplicates: Boolean get() = categoryDuplicates + formulaDuplicates > 0
}
