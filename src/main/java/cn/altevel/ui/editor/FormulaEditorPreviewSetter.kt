/*
 * A function object of type (String, Color) -> Unit that stores a preview text and color into two
 * caller-owned states.
 */
package cn.altevel.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

open class FormulaEditorPreviewSetter(
    private val previewText: MutableState<String>,
    private val previewColor: MutableState<Color>
) : (String, Color) -> Unit {

    override fun invoke(text: String, color: Color) {
        previewText.value = text
        previewColor.value = color
    }
}
