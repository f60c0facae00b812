/*
 * Holds one constraint as left and right operands joined by an operator string.
 */
package cn.altevel.service

data class SolverPdfConstraint(val left: String, val op: String, val right: String)
