/*
 * Forwards the chosen tab to onSelectTab and then sets resultsVisible to true, so selecting any
 * tab also reveals results.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class TabSelectedShowResults(
    private val onSelectTab: (MatlabLabTab) -> Unit,
    private val resultsVisible: MutableState<Boolean>,
) : (MatlabLabTab) -> Unit {
    override fun invoke(it: MatlabLabTab) {
        onSelectTab(it)
        resultsVisible.value = true
    }
}
