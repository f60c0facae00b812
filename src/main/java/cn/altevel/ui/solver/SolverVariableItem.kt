/*
 * Mutable record of a variable's name, initial value, min/max as text, and integer flag.
 */
package cn.altevel.ui.solver

data class SolverVariableItem(
    var name: String,
    var initial: String,
    var min: String,
    var max: String,
    var integer: Boolean = false,
    /** 该变量的说明 */
    var note: String = ""
)
