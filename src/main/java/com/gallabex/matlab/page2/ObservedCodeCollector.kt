/*
 * Tracks the editor's code in the session and drops the stored analysis result when the code
 * differs from the code seen last, then resends state.
 */
package com.gallabex.matlab.page2

import com.gallabex.matlab.lab.ui.EditorState

import kotlinx.coroutines.flow.FlowCollector

internal class ObservedCodeCollector(
    private val fragment: AnalysisWebFragment,
) : FlowCollector<EditorState> {
    override suspend fun emit(value: EditorState) {
        // A change in the editor code invalidates the previous analysis result
        if (fragment.session.observedCode != null && fragment.session.observedCode != value.code) {
            fragment.result = null
            fragment.resultId = ""
        }
        // Recorded on every emission, so the next comparison is against the latest code.
        fragment.session.observedCode = value.code
        fragment.sendState()
    }
}
