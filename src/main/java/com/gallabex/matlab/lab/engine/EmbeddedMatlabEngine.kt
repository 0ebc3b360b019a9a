/*
 * Runs MATLAB-subset code one request at a time on a background coroutine and reports every
 * outcome through one event flow. Two helpers turn a plot style string into a colour, a line style
 * and a marker. run() checks the code, then claims activeRun under runLock with a workspace
 * snapshot and starts a lazy job. executeRun() drives the interpreter under a timeout and maps
 * each outcome to events. Every end path goes through completeRun(), which at most one caller can
 * pass for a given run, so only that caller restores or clears the workspace and reports the end.
 */
package com.gallabex.matlab.lab.engine

import kotlin.Pair
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Colour letters are tested in a fixed order over the whole string, so the first of
 * r,g,b,c,m,y,k,w wins whatever its position: "gr" is red. With no colour letter, index cycles a
 * six-entry palette, e.g. index 7 picks the second entry.
 */
internal fun styleColor(style: String?, index: Int): String =
    when {
        style?.contains('r') == true -> "#D62728"
        style?.contains('g') == true -> "#2CA02C"
        style?.contains('b') == true -> "#0072BD"
        style?.contains('c') == true -> "#17BECF"
        style?.contains('m') == true -> "#E377C2"
        style?.contains('y') == true -> "#BCBD22"
        style?.contains('k') == true -> "#202124"
        style?.contains('w') == true -> "#FFFFFF"
        else -> listOf("#0072BD", "#D95319", "#EDB120", "#7E2F8E", "#77AC30", "#4DBEEE")[index % 6]
    }

/**
 * Strips at most one line-style token, one marker and one colour letter, then fails if anything is
 * left. For "b--o": "--" leaves "bo", marker 'o' leaves "b", colour 'b' leaves "", giving DASHED
 * with CIRCLE.
 */
internal fun parsePlotStyle(
    style: String?,
    line: Int,
    column: Int
): Pair<PlotLineStyle, PlotMarker?> {
    // A null style means a solid line without markers; an empty string fails further down.
    if (style == null) return PlotLineStyle.SOLID to null
    var remaining: String = style
    // "--" and "-." are tried before "-" so they are not read as a solid line.
    val lineStyleEntry = listOf(
        "--" to PlotLineStyle.DASHED,
        "-." to PlotLineStyle.DASH_DOT,
        ":" to PlotLineStyle.DOTTED,
        "-" to PlotLineStyle.SOLID
    ).firstOrNull { (token, _) -> remaining.contains(token) }
    lineStyleEntry?.let { (token, _) -> remaining = remaining.replaceFirst(token, "") }
    val markerMap = mapOf(
        'o' to PlotMarker.CIRCLE,
        '.' to PlotMarker.POINT,
        '+' to PlotMarker.PLUS,
        'x' to PlotMarker.CROSS,
        '*' to PlotMarker.STAR,
        's' to PlotMarker.SQUARE,
        'd' to PlotMarker.DIAMOND,
        '^' to PlotMarker.TRIANGLE_UP,
        'v' to PlotMarker.TRIANGLE_DOWN,
        '<' to PlotMarker.TRIANGLE_LEFT,
        '>' to PlotMarker.TRIANGLE_RIGHT
    )
    // Markers are stripped before colours; the marker and colour character sets share no
    // character.
    val marker = remaining.firstOrNull { markerMap.containsKey(it) }
    marker?.let { remaining = remaining.replaceFirst(it.toString(), "") }
    val color = remaining.firstOrNull { it in "rgbcmykw" }
    color?.let { remaining = remaining.replaceFirst(it.toString(), "") }
    // Duplicates fail here too: "rr" removes one 'r' and leaves the other.
    if (remaining.isNotEmpty() || style.isEmpty()) {
        throw MatlabExecutionException.runtime(
            "不支持绘图样式 $style，请使用颜色、线型和常用标记，例如 b--o",
            "Unsupported plot style '$style'",
            line,
            column
        )
    }
    // A marker with no line token gives NONE so only markers are drawn, e.g. "r." yields NONE with
    // POINT; with neither, the line is SOLID.
    return (lineStyleEntry?.second
        ?: if (marker != null) PlotLineStyle.NONE else PlotLineStyle.SOLID) to marker?.let { markerMap[it] }
}


/**
 * LocalCodeEngine that wires the bounded MATLAB subset interpreter
 * together with the engine event contract.
 *
 * Responsibilities:
 * - Serializes execution: at most one active run at a time.
 * - Stores workspace snapshot; success keeps the new workspace, failure/timeout restores the old one.
 * - Runs validator gating before any code touches the interpreter.
 * - Forwards interpreter output as Stdout events.
 * - Forwards plot specs as PlotCreated after downsampling.
 * - Maps executor errors to Stderr + Finished(success=false).
 */
class EmbeddedMatlabEngine : LocalCodeEngine {

    /**
     * SupervisorJob keeps one failed run from cancelling the scope; release() cancels this root
     * job, and after that the scope cannot run new work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With no subscriber, a shared flow without replay drops emitted events; with slow
     * subscribers, emit suspends once 128 extra events are buffered.
     */
    private val mutableEvents = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 128)
    override val events: Flow<EngineEvent> = mutableEvents.asSharedFlow()

    /**
     * Passed live to the interpreter, so a run writes straight into it; the snapshot in ActiveRun
     * is what lets failures roll back.
     */
    private val workspace = LinkedHashMap<String, MatlabValue>()
    private val runLock = Any()

    /**
     * Identity of the run that owns the engine; compared with === so a finished or replaced run
     * stops publishing and cannot complete twice.
     */
    @Volatile
    private var activeRun: ActiveRun? = null

    @Volatile
    private var released = false

    /**
     * job is set inside the runLock block before the run is published. cancellationRequested marks
     * that cancel() or resetSession() owns finishing the run, which makes executeRun's own
     * completions back off.
     */
    private class ActiveRun(
        val request: RunRequest,
        val workspaceSnapshot: LinkedHashMap<String, MatlabValue>,
    ) {
        lateinit var job: Job

        @Volatile
        var cancellationRequested: Boolean = false
    }

    override suspend fun initialize() {
        if (released) return
        mutableEvents.emit(EngineEvent.EngineReady)
    }

    override suspend fun run(request: RunRequest) {
        if (released) return
        // Checked outside the lock for a quick answer; the locked block below repeats the check
        // because another call may claim the engine during validation.
        if (activeRun != null) {
            reject(request, concurrentRunError)
            return
        }

        // Validate before the interpreter sees the code.
        val violation = MatlabSandboxPolicy.validate(request.code)
        if (violation != null) {
            reject(request, violation)
            return
        }

        val accepted = synchronized(runLock) {
            if (!released && activeRun == null) {
                val activeRun = ActiveRun(
                    request = request,
                    workspaceSnapshot = LinkedHashMap(workspace)
                )
                // Started lazily, so executeRun, including its finally block, cannot reach
                // completeRun before activeRun is assigned.
                activeRun.job = scope.launch(start = CoroutineStart.LAZY) { executeRun(activeRun) }
                this.activeRun = activeRun
                activeRun
            } else {
                null
            }
        }

        if (accepted == null) {
            // After release() the request is dropped without events.
            if (!released) reject(request, concurrentRunError)
            return
        }
        accepted.job.start()
    }

    private val concurrentRunError = EngineError(
        kind = EngineErrorKind.RUNTIME,
        friendlyMessage = "已有代码正在运行，请先停止当前任务",
        rawMessage = "Concurrent run rejected"
    )

    /** A run refused before it starts gets its error and an unsuccessful Finished. */
    private suspend fun reject(request: RunRequest, error: EngineError) {
        mutableEvents.emit(EngineEvent.Stderr(runId = request.runId, text = error.friendlyMessage, error = error))
        mutableEvents.emit(EngineEvent.Finished(runId = request.runId, success = false, elapsedMillis = 0L))
    }

    private suspend fun executeRun(activeRun: ActiveRun) {
        val request = activeRun.request
        val startTime = System.currentTimeMillis()
        try {
            // The timeout covers both interpreting and publishing; when it fires, the
            // TimeoutCancellationException is caught below.
            withTimeout(request.timeoutMillis) {
                val interpreter = MatlabSubsetInterpreter(
                    workspace,
                    { text ->
                        if (this@EmbeddedMatlabEngine.activeRun === activeRun) {
                            mutableEvents.emit(EngineEvent.Stdout(request.runId, text.take(MAX_CONSOLE_CHARS)))
                        }
                    }
                )
                val result = interpreter.execute(request.code)
                // only publish results while this run is still the active one
                if (this@EmbeddedMatlabEngine.activeRun === activeRun) {
                    // flush workspace snapshot
                    mutableEvents.emit(
                        EngineEvent.WorkspaceChanged(request.runId, result.variables)
                    )
                    // plot specs go through the downsampler before they are published
                    for (spec in result.plots) {
                        mutableEvents.emit(
                            EngineEvent.PlotCreated(request.runId, PlotDownsampler.limit(spec))
                        )
                    }
                }
            }
            // Returns false when cancel() or resetSession() has taken over, so no Finished follows
            // their Cancelled.
            if (completeRun(activeRun)) {
                mutableEvents.emit(
                    EngineEvent.Finished(
                        runId = request.runId,
                        success = true,
                        elapsedMillis = System.currentTimeMillis() - startTime
                    )
                )
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so this catch
            // must stay ahead of that one. A timeout ends with Stderr and Cancelled rather than
            // Finished, then EngineReady.
            val wasStartedHere = completeRun(activeRun, rollback = true)
            if (wasStartedHere) {
                val error = EngineError(
                    kind = EngineErrorKind.TIMEOUT,
                    friendlyMessage = "运行时间过长，已停止任务；本地内核已恢复",
                    rawMessage = "Execution timed out after ${request.timeoutMillis} ms"
                )
                mutableEvents.emit(
                    EngineEvent.Stderr(request.runId, error.friendlyMessage, error)
                )
                mutableEvents.emit(EngineEvent.Cancelled(request.runId))
                resetSessionInternal()
            }
        } catch (e: MatlabExecutionException) {
            // Interpreter errors roll back to the snapshot, so a partly run script leaves no
            // assignments behind; line and column go into the Stderr event.
            val wasStartedHere = completeRun(activeRun, rollback = true)
            if (wasStartedHere) {
                val error = EngineError(
                    kind = e.kind,
                    friendlyMessage = e.friendlyMessage,
                    rawMessage = e.message,
                    line = e.line,
                    column = e.column
                )
                mutableEvents.emit(
                    EngineEvent.Stderr(
                        runId = request.runId,
                        text = "${error.friendlyMessage}\n",
                        error = error
                    )
                )
                mutableEvents.emit(
                    EngineEvent.Finished(
                        runId = request.runId,
                        success = false,
                        elapsedMillis = System.currentTimeMillis() - startTime
                    )
                )
            }
        } catch (e: CancellationException) {
            // cancel() and resetSession() finish cancelled runs themselves
        } catch (e: Throwable) {
            // Any other failure is rolled back and reported as an unrecoverable crash, followed by
            // EngineReady.
            val wasStartedHere = completeRun(activeRun, rollback = true)
            if (wasStartedHere) {
                mutableEvents.emit(
                    EngineEvent.EngineCrashed(
                        request.runId,
                        "本地兼容内核发生异常：${e.message ?: ""}",
                        recoverable = false
                    )
                )
                resetSessionInternal()
            }
        } finally {
            // When no canceller owns the run, this releases activeRun without rollback, e.g. after
            // release() cancels the scope. If a branch above already completed the run, the
            // identity check makes this a no-op.
            if (!activeRun.cancellationRequested) {
                completeRun(activeRun)
            }
        }
    }

    /**
     * A null runId cancels whatever is running; a mismatched id or an idle engine returns without
     * events. The flag is set under runLock so executeRun's completions yield. cancelAndJoin then
     * waits for its finally block before this call rolls back and reports Cancelled and
     * EngineReady.
     */
    override suspend fun cancel(runId: String?) {
        val run = synchronized(runLock) {
            activeRun
                ?.takeIf { runId == null || it.request.runId == runId }
                ?.also { it.cancellationRequested = true }
        } ?: return
        run.job.cancelAndJoin()
        if (completeRun(run, rollback = true, cancellationOwner = true)) {
            mutableEvents.emit(EngineEvent.Cancelled(run.request.runId))
            resetSessionInternal()
        }
    }

    /**
     * When idle, clears the workspace under the lock and emits EngineReady. When a run is active,
     * takes ownership as cancel() does but completes with clearWorkspace instead of rollback, so
     * the session ends empty. If the run is already gone, it returns without EngineReady.
     */
    override suspend fun resetSession() {
        val run = synchronized(runLock) {
            val current = activeRun
            if (current == null) {
                workspace.clear()
            } else {
                current.cancellationRequested = true
            }
            current
        }
        if (run != null) {
            run.job.cancelAndJoin()
            if (!completeRun(run, clearWorkspace = true, cancellationOwner = true)) return
            mutableEvents.emit(EngineEvent.Cancelled(run.request.runId))
        }
        resetSessionInternal()
    }

    /**
     * Setting released under runLock makes run()'s locked check refuse new work. Cancelling the
     * scope's root job then waits for any run before activeRun and the workspace are cleared; no
     * events are emitted.
     */
    override suspend fun release() {
        synchronized(runLock) {
            released = true
        }
        val currentJob = scope.coroutineContext[Job]
        currentJob?.cancelAndJoin()
        synchronized(runLock) {
            activeRun = null
            workspace.clear()
        }
    }

    /**
     * Returns true only for the caller that actually ends the run: activeRun must still be this
     * run, and once cancellation is requested only the canceller may pass. Rollback restores the
     * snapshot taken when the run was accepted. clearWorkspace is applied after it, so the two
     * together leave the map empty.
     */
    private fun completeRun(
        run: ActiveRun,
        rollback: Boolean = false,
        clearWorkspace: Boolean = false,
        cancellationOwner: Boolean = false,
    ): Boolean {
        synchronized(runLock) {
            if (activeRun !== run) return false
            if (run.cancellationRequested && !cancellationOwner) return false

            if (rollback) {
                workspace.clear()
                workspace.putAll(run.workspaceSnapshot)
            }
            if (clearWorkspace) workspace.clear()
            activeRun = null
            return true
        }
    }

    /**
     * Only announces EngineReady; the workspace is left as completeRun set it.
     */
    private suspend fun resetSessionInternal() {
        mutableEvents.emit(EngineEvent.EngineReady)
    }

    companion object {
        /** Maximum characters forwarded per stdout event. */
        private const val MAX_CONSOLE_CHARS = 100_000
    }
}
