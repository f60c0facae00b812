package cn.altevel.service

/**
 * What a merge added to the current dataset: the number of new categories and new formulas.
 * Formulas overwritten under [MergeConflictAction.KeepImported] are not counted.
 */
data class MergeResult(
    val categoriesImported: Int,
    val formulasImported: Int,
)
