/*
 * Collects the lab's consoleState flow so each console change resends fragment state.
 */
package com.gallabex.matlab.page2

internal class ConsoleStateWatcher(private val fragment: AnalysisWebFragment) {
    suspend fun run() {
        fragment.lab.consoleState.collect(ConsoleStateCollector(fragment))
    }
}
