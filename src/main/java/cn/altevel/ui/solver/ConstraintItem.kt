package cn.altevel.ui.solver

/** 约束项:left op right 的形式 */
data class ConstraintItem(val left: String = "", val op: String = "<=", val right: String = "")
