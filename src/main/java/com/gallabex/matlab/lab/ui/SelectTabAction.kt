/*
 * Forwards the chosen tab to onSelectTab, then sets resultsVisibleState to true, so every tab
 * selection also shows the results.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class SelectTabAction(
    private val onSelectTab: (MatlabLabTab) -> Unit,
    private val resultsVisibleState: MutableState<Boolean>
) : (MatlabLabTab) -> Unit {
    override fun invoke(it: MatlabLabTab) {
        onSelectTab(it)
        resultsVisibleState.value = true
    }
}
