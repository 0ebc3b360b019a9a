/*
 * Composable back button that draws nothing when showBack is false, and otherwise draws an
 * IconButton with the shared back icon that calls onBack.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class LegacyBackButton(
    private val showBack: Boolean,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (!showBack) return
        IconButton(
            onClick = onBack,
            content = MatlabLabScreenSingletons.backIcon,
        )
    }
}
