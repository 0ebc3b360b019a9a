/*
 * Callable that shows the examples by setting the shared examplesVisible state to true.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class SetExamplesVisibleTrue(
    private val examplesVisible: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        examplesVisible.value = true
    }
}
