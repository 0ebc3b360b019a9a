/*
 * Supplies button content that shows the fixed confirm label as plain text and ignores the
 * RowScope it receives.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ConfirmCommandDialogButtonLabel(private val confirmLabel: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(confirmLabel)
    }
}
