/*
 * Holds one named constant with its value, unit and note as text.
 */
package cn.altevel.service

data class SolverPdfConstant(val name: String, val value: String, val unit: String, val note: String)
