/*
 * Callable that opens the dropdown menu by setting the shared moreExpanded state to true.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class SetMoreExpandedTrue(
    private val moreExpanded: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        moreExpanded.value = true
    }
}
