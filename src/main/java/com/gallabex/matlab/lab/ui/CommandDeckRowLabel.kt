/*
 * Renders a fixed header row: a small code icon followed by the file name main.m in monospace
 * text, both vertically centered and starting from the left edge.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
fun CommandDeckRowLabel() {
    // heightIn sets only a 36dp floor, so the row can grow with larger text but never shrinks
    // below it.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription leaves the icon out of screen-reader output, since the text
        // beside it already names the file.
        Icon(
            imageVector = Icons.Default.Code,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CommandBlue,
        )
        Spacer(Modifier.width(8.dp))
        // Monospace replaces only the font family; size and weight still come from bodyMedium.
        Text(
            "main.m",
            color = CommandText,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Monospace,
        )
    }
}
