/*
 * Sets lineDialogVisibleState to true on each call; this action never sets it back to false.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ShowLineDialogAction(
    private val lineDialogVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        lineDialogVisibleState.value = true
    }
}
