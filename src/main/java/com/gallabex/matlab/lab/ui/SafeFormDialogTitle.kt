/*
 * Wraps dialog title content so that text inside it defaults to the theme's small headline style.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable

@Composable
internal fun SafeFormDialogTitle(title: @Composable () -> Unit) {
    ProvideTextStyle(MaterialTheme.typography.headlineSmall, title)
}
