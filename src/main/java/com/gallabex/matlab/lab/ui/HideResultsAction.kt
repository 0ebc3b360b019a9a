/*
 * A no-argument callback that hides results by setting the shared resultsVisible flag to false.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class HideResultsAction(
    private val resultsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resultsVisible.value = false
    }
}
