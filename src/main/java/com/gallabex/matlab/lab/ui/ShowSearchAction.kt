package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ShowSearchAction(
    private val replaceModeDelegate: MutableState<Boolean>,
    private val searchVisibleDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Replace mode is cleared, so the panel opens as plain search.
        replaceModeDelegate.value = false
        searchVisibleDelegate.value = true
    }
}
