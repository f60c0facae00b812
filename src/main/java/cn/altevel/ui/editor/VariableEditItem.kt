/*
 * Holds one variable's editable fields, declared var so they can change in place; all but the name
 * default to empty.
 */
package cn.altevel.ui.editor

data class VariableEditItem(
    var name: String,
    var displayName: String = "",
    var unit: String = "",
    var defaultValue: String = "",
    var description: String = ""
)
