/*
 * Immutable value describing one calculation step: a formula's details, its variable entities, and
 * a string-to-string map of entered values.
 */
package cn.altevel.ui.stepcalc

import cn.altevel.data.db.FormulaVariableEntity

data class StepItem(
    val symbol: String,
    val formulaId: Int,
    val formulaName: String,
    val resultName: String,
    val resultUnit: String,
    val expression: String,
    val formulaType: Int,
    val lookupData: String,
    val variables: List<FormulaVariableEntity>,
    val values: Map<String, String>
)
