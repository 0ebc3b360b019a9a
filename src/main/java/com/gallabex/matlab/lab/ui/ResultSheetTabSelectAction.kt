/*
 * Binds one tab to a selection callback so it can be triggered with no arguments.
 */
package com.gallabex.matlab.lab.ui

private class ResultSheetTabSelectAction(
    private val onSelectTab: (MatlabLabTab) -> Unit,
    private val tab: MatlabLabTab,
) : () -> Unit {
    override fun invoke() {
        onSelectTab(tab)
    }
}
