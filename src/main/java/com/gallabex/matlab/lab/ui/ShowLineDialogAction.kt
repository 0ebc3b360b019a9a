package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ShowLineDialogAction(
    private val lineDialogVisibleDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only sets the flag true; this class never closes the dialog.
        lineDialogVisibleDelegate.value = true
    }
}
