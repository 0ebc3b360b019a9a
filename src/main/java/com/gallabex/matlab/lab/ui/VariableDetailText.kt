/*
 * Shows a variable's full contents as scrollable monospace text, with each row of values on its
 * own bracketed line.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.gallabex.matlab.lab.engine.VariableInfo

@Composable
internal fun VariableDetailText(variable: VariableInfo) {
    // When values is null, the preview string is shown instead; monospace gives every character
    // equal width, so values of equal length line up in columns.
    Text(
        text = variable.values?.joinToString("\n", transform = VariableDetailRowJoiner) ?: variable.preview,
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        fontFamily = FontFamily.Monospace
    )
}
