/*
 * Deletes one CodeItem from the fragment's database while holding dbMutex, so it cannot interleave
 * with other work that takes the same lock, such as SaveCodeJob.
 */
package com.gallabex.matlab.page2

import com.gallabex.muban.page2.CodeItem

import kotlinx.coroutines.sync.withLock

internal class DeleteCodeJob(
    private val fragment: AnalysisWebFragment,
    private val item: CodeItem,
) {
    suspend fun run() = fragment.dbMutex.withLock { fragment.database.deleteCode(item) }
}
