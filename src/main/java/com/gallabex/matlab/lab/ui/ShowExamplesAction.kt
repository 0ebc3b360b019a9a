/*
 * A no-argument callback that sets the shared examplesVisible flag to true.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class ShowExamplesAction(
    private val examplesVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        examplesVisible.value = true
    }
}
