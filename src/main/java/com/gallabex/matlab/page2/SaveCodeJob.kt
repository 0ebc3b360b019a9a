/*
 * Adds a code string to the database under dbMutex and returns the Long that addCode yields.
 */
package com.gallabex.matlab.page2

import kotlinx.coroutines.sync.withLock

internal class SaveCodeJob(
    private val fragment: AnalysisWebFragment,
    private val code: String,
) {
    suspend fun run(): Long =
        fragment.dbMutex.withLock { fragment.database.addCode(code) }
}
