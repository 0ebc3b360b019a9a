/*
 * Ignores each emitted undo flag and only asks the fragment to resend its state.
 */
package com.gallabex.matlab.page2

import kotlinx.coroutines.flow.FlowCollector

internal class CanUndoCollector(private val fragment: AnalysisWebFragment) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = fragment.sendState()
}
