/*
 * Draws a compact summary of one variable: a header row with the name and its type and size, then
 * a short preview below. It takes no callbacks and only displays what VariableInfo holds.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gallabex.matlab.lab.engine.VariableInfo

@Composable
internal fun VariableItem(variable: VariableInfo) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name all the width left after the type label, which pushes the
            // label to the row's end.
            Text(
                text = variable.name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // Joins type and size with a middle dot, e.g. type "double" and sizeLabel "3x3" give
            // "double · 3x3".
            Text(
                text = "${variable.type} · ${variable.sizeLabel}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The preview is capped at two lines and ends in an ellipsis, so a long value cannot make
        // the item grow without bound.
        Text(
            text = variable.preview,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
