/*
 * Collects the lab's canUndo flow, resending fragment state on every emission.
 */
package com.gallabex.matlab.page2

internal class CanUndoWatcher(private val fragment: AnalysisWebFragment) {
    suspend fun run() {
        fragment.lab.canUndo.collect(CanUndoCollector(fragment))
    }
}
