/*
 * Sets the shared resultsVisible flag to true whenever invoked; it never sets the flag back to
 * false.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class ShowResultsAction(
    private val resultsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resultsVisible.value = true
    }
}
