/*
 * Menu click handler that collapses the more menu by clearing moreExpanded, then runs
 * onClearConsole.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ClearConsoleMenuAction(
    private val moreExpanded: MutableState<Boolean>,
    private val onClearConsole: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        moreExpanded.value = false
        onClearConsole()
    }
}
