/*
 * Feeds the lab's editorState flow into ObservedCodeCollector, which tracks code changes and
 * resends state.
 */
package com.gallabex.matlab.page2

internal class EditorStateWatcher(private val fragment: AnalysisWebFragment) {
    suspend fun run() {
        fragment.lab.editorState.collect(ObservedCodeCollector(fragment))
    }
}
