/*
 * Pairs a formula entity with its category path string for search results.
 */
package cn.altevel.ui.main

import cn.altevel.data.db.FormulaEntity

data class FormulaSearchResult(
    val formula: FormulaEntity,
    val categoryPath: String
)
