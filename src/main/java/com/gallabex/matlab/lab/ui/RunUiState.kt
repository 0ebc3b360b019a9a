/*
 * Starts in EngineInitializing with a message saying the local engine is initializing; canRun is
 * false while initializing, running or unavailable.
 */
package com.gallabex.matlab.lab.ui

data class RunUiState(
    val status: RunStatus = RunStatus.EngineInitializing,
    val runId: String? = null,
    val message: String? = "正在初始化本地运行内核…",
    val elapsedMillis: Long? = null,
) {
    val canRun: Boolean
        get() = status in setOf(
            RunStatus.Idle,
            RunStatus.Success,
            RunStatus.Error,
            RunStatus.Cancelled,
        )
}
