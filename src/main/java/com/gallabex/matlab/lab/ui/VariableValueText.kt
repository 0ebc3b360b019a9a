/*
 * Shows a variable's value as monospaced text, with one bracketed line per row when row values
 * exist and the preview text otherwise.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.gallabex.matlab.lab.engine.VariableInfo

@Composable
private fun VariableValueText(variable: VariableInfo) {
    // Rows [1, 2] and [3, 4] become "[ 1   2 ]" and "[ 3   4 ]" on separate lines; null values
    // fall back to preview.
    val body = variable.values
        ?.joinToString("\n", transform = FormatValueRow)
        ?: variable.preview

    Text(
        text = body,
        color = CommandText,
        fontFamily = FontFamily.Monospace,
    )
}
