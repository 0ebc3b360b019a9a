/*
 * Menu click handler that collapses the more menu by clearing moreExpanded, then runs
 * onClearEditor.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ClearEditorMenuAction(
    private val moreExpanded: MutableState<Boolean>,
    private val onClearEditor: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        moreExpanded.value = false
        onClearEditor()
    }
}
