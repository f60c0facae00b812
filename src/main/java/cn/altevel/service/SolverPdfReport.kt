/*
 * Holds every value a solver report prints, already formatted as strings, so the generator only
 * lays them out; a null resultObjective omits that line.
 */
package cn.altevel.service

data class SolverPdfReport(
    val planName: String,
    val objective: String,
    val goal: String,
    val method: String,
    val precision: String,
    val targetValue: String,
    val note: String,
    val constants: List<SolverPdfConstant>,
    val variables: List<SolverPdfVariable>,
    val constraints: List<SolverPdfConstraint>,
    val resultMessage: String,
    val resultValues: List<Pair<String, String>>,
    val resultObjective: String?,
    val iterations: Int,
    val logs: List<String>
)
