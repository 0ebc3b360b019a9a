/*
 * Handles an error click by passing the error to the caller's handler, then hiding the results
 * through the shared visibility flag.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState
import com.gallabex.matlab.lab.engine.EngineError

internal class MatlabLabScreenErrorClick(
    private val onErrorClick: (EngineError) -> Unit,
    private val resultsVisible: MutableState<Boolean>,
) : (EngineError) -> Unit {
    override fun invoke(error: EngineError) {
        onErrorClick(error)
        // The flag is cleared only after the handler has returned.
        resultsVisible.value = false
    }
}
