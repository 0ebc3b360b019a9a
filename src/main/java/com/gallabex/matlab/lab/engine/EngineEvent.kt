/*
 * Defines the closed set of events an engine reports: engine-wide status events without a run, and
 * per-run events keyed by runId for output, workspace changes, plots and completion.
 */
package com.gallabex.matlab.lab.engine

sealed class EngineEvent {
    object EngineReady : EngineEvent()
    data class EngineUnavailable(val reason: String) : EngineEvent()
    data class Stdout(val runId: String, val text: String) : EngineEvent()
    data class Stderr(val runId: String, val text: String, val error: EngineError? = null) : EngineEvent()
    data class WorkspaceChanged(val runId: String, val variables: List<VariableInfo>) : EngineEvent()
    data class PlotCreated(val runId: String, val plot: PlotSpec) : EngineEvent()
    data class Finished(val runId: String, val success: Boolean, val elapsedMillis: Long) : EngineEvent()
    data class Cancelled(val runId: String) : EngineEvent()
    /**
     * runId is nullable, so a crash can be reported without tying it to any run.
     */
    data class EngineCrashed(val runId: String?, val reason: String, val recoverable: Boolean) : EngineEvent()
}
