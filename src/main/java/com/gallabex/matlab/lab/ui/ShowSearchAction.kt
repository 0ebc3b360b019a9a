/*
 * Opens search in plain mode by switching replace mode off before setting the search flag to true.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ShowSearchAction(
    private val replaceModeState: MutableState<Boolean>,
    private val searchVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        replaceModeState.value = false
        searchVisibleState.value = true
    }
}
