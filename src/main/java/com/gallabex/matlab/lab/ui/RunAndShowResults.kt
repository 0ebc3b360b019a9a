/*
 * Marks results visible before calling onRun, so the flag is already true while onRun executes.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class RunAndShowResults(
    private val onRun: () -> Unit,
    private val resultsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resultsVisible.value = true
        onRun()
    }
}
