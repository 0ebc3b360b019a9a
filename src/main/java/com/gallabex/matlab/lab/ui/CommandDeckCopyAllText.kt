/*
 * Shows a fixed copy-all label as plain text within a row.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CommandDeckCopyAllText() {
    Text("复制全部")
}
