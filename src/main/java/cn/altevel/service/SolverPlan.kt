/*
 * Groups one solver setup as text fields and lists of variables and constraints; note, constants
 * and builtin default to null when omitted.
 */
package cn.altevel.service

data class SolverPlan(
    val id: Long,
    val name: String,
    val objective: String,
    val goal: String,
    val method: String,
    val precision: String,
    val targetValue: String,
    val variables: List<SolverPlanVariable>,
    val constraints: List<SolverPlanConstraint>,
    val note: String? = null,
    val constants: List<SolverPlanConstant>? = null,
    val builtin: Boolean? = null,
)
