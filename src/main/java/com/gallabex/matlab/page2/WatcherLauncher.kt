/*
 * Starts the four flow watchers as separate coroutines in the given scope; each resends fragment
 * state when its source flow emits.
 */
package com.gallabex.matlab.page2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WatcherLauncher(private val fragment: AnalysisWebFragment) {
    /**
     * Returns right after launching; the watchers run until the scope is cancelled or their flows
     * complete, and each further call starts another set of watchers.
     */
    fun run(scope: CoroutineScope) {
        scope.launch { EditorStateWatcher(fragment).run() }
        scope.launch { CanUndoWatcher(fragment).run() }
        scope.launch { ConsoleStateWatcher(fragment).run() }
        scope.launch { ChangesWatcher(fragment).run() }
    }
}
