/*
 * Holds one variable's name, start value and bounds as text, plus an integer flag.
 */
package cn.altevel.service

data class SolverPdfVariable(val name: String, val initial: String,
    val min: String, val max: String, val integer: Boolean)
