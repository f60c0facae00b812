/*
 * Holds one saved plan's display text and the callbacks to load it, optionally auto-executing, or
 * to delete, save as or overwrite it.
 */
package cn.altevel.ui.common

data class SavedPlanUi(
    val id: Long,
    val name: String,
    val subtitle: String,
    val builtin: Boolean = false,
    val onLoad: (autoExecute: Boolean) -> Unit = {},
    val onDelete: (() -> Unit)? = null,
    val onSaveAs: (() -> Unit)? = null,
    val onOverwrite: (() -> Unit)? = null
)
