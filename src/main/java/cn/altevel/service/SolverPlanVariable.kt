/*
 * Holds one plan variable's name, start value and bounds as text, an integer flag, and an optional
 * note.
 */
package cn.altevel.service

data class SolverPlanVariable(
    val name: String,
    val initial: String,
    val min: String,
    val max: String,
    val integer: Boolean,
    val note: String? = null,
)
