/*
 * Defines an engine contract: suspendable initialize, run, cancel, session reset and release, plus
 * an events flow.
 */
package com.gallabex.matlab.lab.engine

import kotlinx.coroutines.flow.Flow

interface LocalCodeEngine {
    val events: Flow<EngineEvent>

    suspend fun initialize()

    suspend fun release()

    suspend fun run(request: RunRequest)

    suspend fun cancel(runId: String? = null)

    suspend fun resetSession()
}
