/*
 * Holds a named constant's value as text, with unit and note defaulting to empty.
 */
package cn.altevel.service

data class SolverPlanConstant(val name: String, val value: String, val unit: String = "",
    val note: String = "")
