/*
 * Composable title block that shows a bold screen title above a small status line, both aligned to
 * the top start. The status text and its colour both come from runState through statusLabel and
 * statusColor, so a new runState value updates them together.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

internal class LegacyScreenTitleContent(
    private val runState: RunUiState,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "MATLAB 实验室",
                fontWeight = FontWeight.Bold,
            )
            Text(
                "本地计算 · ${statusLabel(runState)}",
                style = MaterialTheme.typography.labelSmall,
                color = statusColor(runState),
            )
        }
    }
}
