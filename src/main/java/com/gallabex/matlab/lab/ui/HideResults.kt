/*
 * Callable that hides the results by setting the shared visibility state to false.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class HideResults(
    private val resultsVisible: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        resultsVisible.value = false
    }
}
