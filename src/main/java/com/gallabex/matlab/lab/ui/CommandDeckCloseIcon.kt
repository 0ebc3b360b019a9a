/*
 * Draws the standard close icon tinted with CommandText, labelled for screen readers as closing
 * the result.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CommandDeckCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "关闭结果", tint = CommandText)
}
