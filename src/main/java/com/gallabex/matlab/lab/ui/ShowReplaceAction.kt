package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ShowReplaceAction(
    private val replaceModeDelegate: MutableState<Boolean>,
    private val searchVisibleDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Same flag pair as ShowSearchAction; only replaceModeDelegate differs.
        replaceModeDelegate.value = true
        searchVisibleDelegate.value = true
    }
}
