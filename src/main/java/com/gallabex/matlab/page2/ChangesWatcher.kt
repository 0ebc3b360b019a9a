/*
 * Feeds the session's changes flow into a ChangesCollector, so each emission resends fragment
 * state.
 */
package com.gallabex.matlab.page2

internal class ChangesWatcher(private val fragment: AnalysisWebFragment) {
    suspend fun run() {
        fragment.session.changes.collect(ChangesCollector(fragment))
    }
}
