/*
 * Carries one step for the PDF report: parallel per-variable name, description and unit lists,
 * inputs keyed by name, optional result.
 */
package cn.altevel.service

data class StepPdfItem(
    val symbol: String,
    val formulaName: String,
    val resultName: String,
    val resultUnit: String,
    val expression: String,
    val variableNames: List<String>,
    val variableDescriptions: List<String>,
    val variableUnits: List<String>,
    val inputValues: Map<String, String>,
    val result: Double?
)
