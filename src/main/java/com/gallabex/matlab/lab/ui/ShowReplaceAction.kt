package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ShowReplaceAction(
    private val replaceModeState: MutableState<Boolean>,
    private val searchVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Same flag pair as ShowSearchAction; only replaceModeState differs.
        replaceModeState.value = true
        searchVisibleState.value = true
    }
}
