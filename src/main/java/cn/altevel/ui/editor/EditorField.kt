/*
 * Wraps OutlinedTextField so every editor field shares one label style, one colour set and an
 * optional monospace font; callers pass keyboard options and a visual transformation, as the
 * password fields do with PasswordVisualTransformation.
 */
package cn.altevel.ui.editor

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The editor's labelled text field: an OutlinedTextField in the editor colours, single-line unless told
 * otherwise, in a monospace font when [monospace] is set (names and expressions).
 */
@Composable
fun EditorField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    monospace: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // The monospace style copies the ambient text style and changes only the font family, so size
    // and other settings still follow the theme. editorFieldColors is composable because
    // OutlinedTextFieldDefaults.colors reads the theme, and colours it does not name keep their
    // Material defaults.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        singleLine = singleLine,
        textStyle = if (monospace) LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace) else LocalTextStyle.current,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        colors = editorFieldColors()
    )
}

/** Text field colours of the editor: black text, teal cursor, grey labels and placeholders. */
@Composable
fun editorFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color(0xFF000000), unfocusedTextColor = Color(0xFF000000),
    cursorColor = Color(0xFF0F766E),
    focusedLabelColor = Color(0xFF9CA3AF), unfocusedLabelColor = Color(0xFF9CA3AF),
    focusedPlaceholderColor = Color(0xFF9CA3AF), unfocusedPlaceholderColor = Color(0xFF9CA3AF)
)
