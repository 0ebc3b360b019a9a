/*
 * Restart item handler that collapses the more menu through moreExpanded, then calls onReset.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ResetMenuAction(
    private val moreExpanded: MutableState<Boolean>,
    private val onReset: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        moreExpanded.value = false
        onReset()
    }
}
