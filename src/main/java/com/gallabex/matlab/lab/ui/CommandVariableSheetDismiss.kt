package com.gallabex.matlab.lab.ui

import androidx.compose.ui.geometry.Offset

// Tap handler that dismisses the variable sheet.
private class CommandVariableSheetDismiss(private val onDismiss: () -> Unit) : (Offset) -> Unit {
    /**
     * The tap position is ignored; any tap dismisses.
     */
    override fun invoke(offset: Offset) {
        onDismiss()
    }
}
