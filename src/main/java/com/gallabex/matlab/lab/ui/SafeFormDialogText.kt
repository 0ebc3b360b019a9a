/*
 * Wraps dialog body content so that text inside it defaults to the theme's medium body style.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable

@Composable
internal fun SafeFormDialogText(text: @Composable () -> Unit) {
    ProvideTextStyle(MaterialTheme.typography.bodyMedium, text)
}
