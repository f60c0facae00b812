/*
 * Holds one constraint as three strings: left side, operator and right side.
 */
package cn.altevel.service

data class SolverPlanConstraint(val left: String, val op: String, val right: String)
