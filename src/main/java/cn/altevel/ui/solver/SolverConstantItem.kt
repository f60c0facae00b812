package cn.altevel.ui.solver

/**
 * 外部常数项:名称、值、单位与说明。
 */
data class SolverConstantItem(
    var name: String = "",
    var value: String = "",
    var unit: String = "",
    var note: String = ""
)
