/*
 * Hides the keyboard, shows the results, then runs, in that order; a null keyboard skips only the
 * hide step.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HideKeyboardAndRunAction(
    private val keyboard: SoftwareKeyboardController?,
    private val onRun: () -> Unit,
    private val resultsVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        // Set before onRun, so the results flag is already true while onRun executes.
        resultsVisibleState.value = true
        onRun()
    }
}
