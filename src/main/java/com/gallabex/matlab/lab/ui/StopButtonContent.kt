/*
 * Fills a stop button's row with a 20dp stop icon, an 8dp gap and a label that depends on the run
 * state.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.StopButtonContent(runState: RunUiState) {
    // The icon has no content description because the text beside it labels the button.
    Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    // While isCancellationPending is true for runState, the label shows the stopping-in-progress
    // text; otherwise it shows the stop-run text.
    Text(if (isCancellationPending(runState)) "正在停止…" else "停止运行")
}
