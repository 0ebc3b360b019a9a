/*
 * Drives the code-lab screen: it keeps the code draft with bounded undo/redo history, starts and
 * cancels runs on a LocalCodeEngine, and turns the engine's event stream into console, workspace,
 * plot and run-status StateFlows. The draft text and selected tab are mirrored into
 * SavedStateHandle so they can be restored when the ViewModel is recreated. Every edit or new run
 * clears earlier output. Run-scoped engine events are applied only when their runId equals the
 * runId in the current run status, so output from a superseded run is dropped. Event collection
 * and engine initialization start in init, and the engine is released in onCleared.
 */
package com.gallabex.matlab.lab.ui

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.savedstate.SavedStateRegistryOwner
import com.gallabex.matlab.lab.engine.EngineError
import com.gallabex.matlab.lab.engine.EngineEvent
import com.gallabex.matlab.lab.engine.LocalCodeEngine
import com.gallabex.matlab.lab.engine.LocalCodeEngineFactory
import com.gallabex.matlab.lab.engine.RunRequest
import com.gallabex.matlab.lab.engine.VariableInfo
import java.util.ArrayDeque
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * MATLAB Lab 的状态持有者。
 *
 * ViewModel 持有草稿内容、引擎会话、控制台、工作区、图形与运行状态，并收集引擎的事件流。
 */
class MatlabLabViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val engine: LocalCodeEngine,
) : ViewModel() {

    /**
     * Restores the saved draft, or falls back to DEFAULT_CODE when nothing was saved.
     */
    private val mutableEditorState = MutableStateFlow(
        EditorState(
            code = savedStateHandle[KEY_DRAFT] ?: DEFAULT_CODE,
        )
    )
    val editorState: StateFlow<EditorState> = mutableEditorState.asStateFlow()

    private val mutableRunUiState = MutableStateFlow(RunUiState())
    val runUiState: StateFlow<RunUiState> = mutableRunUiState.asStateFlow()

    private val mutableConsoleState = MutableStateFlow(ConsoleState())
    val consoleState: StateFlow<ConsoleState> = mutableConsoleState.asStateFlow()

    private val mutableWorkspaceState = MutableStateFlow(WorkspaceState())
    val workspaceState: StateFlow<WorkspaceState> = mutableWorkspaceState.asStateFlow()

    private val mutablePlotState = MutableStateFlow(PlotState())
    val plotState: StateFlow<PlotState> = mutablePlotState.asStateFlow()

    /**
     * Maps the saved tab name back to an enum entry; a missing name or one that matches no entry
     * falls back to Console.
     */
    private val mutableSelectedTab = MutableStateFlow(
        savedStateHandle.get<String>(KEY_TAB)?.let { saved ->
            MatlabLabTab.entries.firstOrNull { it.name == saved }
        } ?: MatlabLabTab.Console
    )
    val selectedTab: StateFlow<MatlabLabTab> = mutableSelectedTab.asStateFlow()

    /**
     * Advances only when a new console entry is created, not when text is merged into the last
     * entry.
     */
    private var nextConsoleId = 1L
    /**
     * Holds previous code snapshots with the oldest first; updateCode trims this stack from the
     * front.
     */
    private val undoStack = ArrayDeque<String>()
    private val redoStack = ArrayDeque<String>()
    private val mutableCanUndo = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = mutableCanUndo.asStateFlow()
    private val mutableCanRedo = MutableStateFlow(false)
    val canRedo: StateFlow<Boolean> = mutableCanRedo.asStateFlow()

    /**
     * Both coroutines run in viewModelScope, so event collection stops when the ViewModel is
     * cleared, and handleEvent runs on that scope's dispatcher.
     */
    init {
        viewModelScope.launch {
            engine.events.collect(::handleEvent)
        }
        viewModelScope.launch { engine.initialize() }
    }

    /**
     * Truncates before comparing, so an edit that differs only past MAX_CODE_LENGTH is a no-op.
     * Any real edit pushes the old text, drops the oldest snapshot beyond 100, and discards redo
     * history.
     */
    fun updateCode(code: String) {
        val safeCode = code.take(RunRequest.MAX_CODE_LENGTH)
        if (safeCode == mutableEditorState.value.code) return
        undoStack.addLast(mutableEditorState.value.code)
        while (undoStack.size > MAX_HISTORY_ENTRIES) undoStack.removeFirst()
        redoStack.clear()
        setCode(safeCode)
        clearPreviousRunForEdit()
    }

    /**
     * Truncates again because undo and redo also come through here. The canUndo and canRedo flags
     * are read from the stacks, so callers must change the stacks before calling this.
     */
    private fun setCode(code: String) {
        val safeCode = code.take(RunRequest.MAX_CODE_LENGTH)
        mutableEditorState.value = mutableEditorState.value.copy(code = safeCode)
        savedStateHandle[KEY_DRAFT] = safeCode
        mutableCanUndo.value = undoStack.isNotEmpty()
        mutableCanRedo.value = redoStack.isNotEmpty()
    }

    /**
     * The current text moves to the redo stack and the top undo snapshot becomes current. Like a
     * normal edit, this also clears the last run's output.
     */
    fun undo() {
        if (undoStack.isEmpty()) return
        redoStack.addLast(mutableEditorState.value.code)
        setCode(undoStack.removeLast())
        clearPreviousRunForEdit()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack.addLast(mutableEditorState.value.code)
        setCode(redoStack.removeLast())
        clearPreviousRunForEdit()
    }

    /**
     * Blank searches are ignored. Replacing "" would insert the replacement around every
     * character, turning "ab" into "xaxbx" for a replacement of "x". Because the result goes
     * through updateCode, the whole replacement is a single undo step.
     */
    fun replaceAll(search: String, replacement: String) {
        if (search.isBlank()) return
        updateCode(mutableEditorState.value.code.replace(search, replacement))
    }

    fun goToLine(line: Int) {
        val maxLine = mutableEditorState.value.code.count { it == '\n' } + 1
        mutableEditorState.value = mutableEditorState.value.copy(focusLine = line.coerceIn(1, maxLine.coerceAtLeast(1)), focusRequestId = mutableEditorState.value.focusRequestId + 1)
    }

    fun selectTab(tab: MatlabLabTab) {
        mutableSelectedTab.value = tab
        savedStateHandle[KEY_TAB] = tab.name
    }

    /**
     * Does nothing unless the current status allows a run. Blank code only adds a console hint and
     * leaves the run status unchanged.
     */
    fun runCode(timeoutMillis: Long = 15_000L) {
        val current = mutableRunUiState.value
        if (!current.canRun) return

        val code = mutableEditorState.value.code
        if (code.isBlank()) {
            appendSystem("请输入需要运行的 MATLAB/Octave 代码。\n")
            return
        }
        val request = RunRequest(
            code = code,
            timeoutMillis = timeoutMillis,
        )

        clearRunArtifacts()
        // Storing the new runId here is what lets ifActive accept this run's events and reject
        // those of any earlier run.
        mutableRunUiState.value = RunUiState(
            status = RunStatus.Running,
            runId = request.runId,
            message = "正在本地运行…",
        )
        appendSystem("\n▶ 运行 ${request.runId.take(8)}\n")
        selectTab(MatlabLabTab.Console)

        // Reset and run happen in order inside one coroutine, so the run always starts after the
        // session has been rebuilt.
        viewModelScope.launch {
            // 每次运行前先重置会话，从干净状态开始。
            engine.resetSession()
            engine.run(request)
        }
    }

    /**
     * Acts only while a run with an id is Running. The status changes to Cancelled only when the
     * engine's matching Cancelled event arrives.
     */
    fun cancel() {
        val runId = mutableRunUiState.value.runId ?: return
        if (mutableRunUiState.value.status != RunStatus.Running) return
        mutableRunUiState.value = mutableRunUiState.value.copy(message = "正在停止并重建会话…")
        viewModelScope.launch { engine.cancel(runId) }
    }

    fun resetSession() {
        val wasRunning = mutableRunUiState.value.status == RunStatus.Running
        // Clears the runId, so late events from an interrupted run fail the runId check. The
        // EngineReady event then returns the status to Idle.
        mutableRunUiState.value = RunUiState(
            status = RunStatus.EngineInitializing,
            message = "正在重建本地会话…",
        )
        mutableWorkspaceState.value = WorkspaceState()
        mutablePlotState.value = PlotState()
        appendSystem(if (wasRunning) "\n■ 当前任务已停止，会话已重置。\n" else "\n↻ 会话已重置。\n")
        viewModelScope.launch {
            engine.resetSession()
        }
    }

    fun clearConsole() {
        // A fresh ConsoleState also resets totalCharacters, which restores the full character
        // budget.
        mutableConsoleState.value = ConsoleState()
    }

    fun clearEditor() {
        updateCode("")
    }

    fun insertExample(example: MatlabExample) {
        updateCode(example.code)
    }

    fun formatCode() {
        updateCode(MatlabCodeFormatter.format(mutableEditorState.value.code))
    }

    /**
     * A null error, or one without a line, is ignored. Unlike goToLine, the line is not clamped.
     */
    fun focusError(error: EngineError?) {
        error?.line?.let { line ->
            mutableEditorState.value = mutableEditorState.value.copy(focusLine = line, focusRequestId = mutableEditorState.value.focusRequestId + 1)
        }
    }

    fun selectVariable(variable: VariableInfo?) {
        mutableWorkspaceState.value = mutableWorkspaceState.value.copy(selectedVariable = variable)
    }

    /**
     * An index outside the plot list is ignored.
     */
    fun selectPlot(index: Int) {
        val plots = mutablePlotState.value.plots
        if (index in plots.indices) {
            mutablePlotState.value = mutablePlotState.value.copy(selectedIndex = index)
        }
    }

    /**
     * Also forces the Console tab and persists that choice.
     */
    private fun clearRunArtifacts() {
        mutableConsoleState.value = ConsoleState()
        mutableWorkspaceState.value = WorkspaceState()
        mutablePlotState.value = PlotState()
        mutableSelectedTab.value = MatlabLabTab.Console
        savedStateHandle[KEY_TAB] = MatlabLabTab.Console.name
    }

    /**
     * While the engine is initializing or unavailable, the status is left for the engine's own
     * events to settle. A running job is cancelled and its runId dropped, so its remaining output,
     * and even its Cancelled event, are ignored. Otherwise the status becomes Idle.
     */
    private fun clearPreviousRunForEdit() {
        clearRunArtifacts()
        val current = mutableRunUiState.value
        if (current.status in setOf(RunStatus.EngineInitializing, RunStatus.EngineUnavailable)) return
        val runId = current.runId
        if (current.status == RunStatus.Running && runId != null) {
            mutableRunUiState.value = RunUiState(
                status = RunStatus.EngineInitializing,
                message = "代码已修改，正在停止上一轮运行…",
            )
            viewModelScope.launch { engine.cancel(runId) }
        } else {
            mutableRunUiState.value = RunUiState(
                status = RunStatus.Idle,
                message = "代码已修改，等待运行",
            )
        }
    }

    private fun handleEvent(event: EngineEvent) {
        when (event) {
            EngineEvent.EngineReady -> {
                // Ready only moves these statuses to Idle. A ready event during Running, Success
                // or Error leaves the status unchanged.
                if (mutableRunUiState.value.status in setOf(RunStatus.EngineInitializing, RunStatus.EngineUnavailable, RunStatus.Cancelled)) {
                    mutableRunUiState.value = RunUiState(RunStatus.Idle, message = "本地内核已就绪")
                }
            }
            is EngineEvent.EngineUnavailable -> {
                mutableRunUiState.value = RunUiState(RunStatus.EngineUnavailable, message = event.reason)
                appendSystem("⚠ ${event.reason}\n")
            }
            is EngineEvent.Stdout -> ifActive(event.runId) { appendConsole(ConsoleStream.STDOUT, event.text) }
            is EngineEvent.Stderr -> ifActive(event.runId) { appendConsole(ConsoleStream.STDERR, event.text, event.error) }
            is EngineEvent.WorkspaceChanged -> ifActive(event.runId) {
                mutableWorkspaceState.value = WorkspaceState(variables = event.variables)
            }
            is EngineEvent.PlotCreated -> ifActive(event.runId) {
                val current = mutablePlotState.value
                // The new plot is appended and selected: the old list size is its index, so with 2
                // plots the third is at index 2.
                mutablePlotState.value = current.copy(plots = current.plots + event.plot, selectedIndex = current.plots.size)
                selectTab(MatlabLabTab.Plot)
            }
            is EngineEvent.Finished -> ifActive(event.runId) {
                mutableRunUiState.value = RunUiState(
                    if (event.success) RunStatus.Success else RunStatus.Error,
                    event.runId,
                    if (event.success) "运行成功" else "运行失败",
                    event.elapsedMillis,
                )
                appendSystem(if (event.success) "✓ 完成（${event.elapsedMillis} ms）\n" else "✕ 运行失败（${event.elapsedMillis} ms）\n")
            }
            is EngineEvent.Cancelled -> if (mutableRunUiState.value.runId == event.runId) {
                mutableRunUiState.value = RunUiState(
                    status = RunStatus.Cancelled,
                    runId = event.runId,
                    message = "运行已取消，会话内核已重建",
                )
                appendSystem("■ 运行已取消。\n")
            }
            is EngineEvent.EngineCrashed -> {
                // A crash with a null runId applies whatever run is current. A recoverable crash
                // becomes Error; any other crash marks the engine unavailable.
                if (event.runId == null || mutableRunUiState.value.runId == event.runId) {
                    mutableRunUiState.value = RunUiState(
                        status = if (event.recoverable) RunStatus.Error else RunStatus.EngineUnavailable,
                        runId = event.runId,
                        message = event.reason,
                    )
                    appendSystem("⚠ ${event.reason}\n")
                }
            }
        }
    }

    private fun ifActive(runId: String, action: () -> Unit) {
        if (mutableRunUiState.value.runId == runId) action()
    }

    private fun appendSystem(text: String) {
        appendConsole(ConsoleStream.SYSTEM, text)
    }

    /**
     * totalCharacters counts characters appended since the last clear, not the characters in the
     * retained entries. For example, with a total of 99,990 a 25-character text adds only 10, and
     * every later append is dropped until the console is cleared. Entries that share both stream
     * and error are merged. Only the last 2,000 entries are kept.
     */
    private fun appendConsole(stream: ConsoleStream, text: String, error: EngineError? = null) {
        if (text.isEmpty()) return
        val current = mutableConsoleState.value
        val remaining = (MAX_UI_CONSOLE_CHARS - current.totalCharacters).coerceAtLeast(0)
        if (remaining == 0) return
        val boundedText = text.take(remaining)

        val last = current.entries.lastOrNull()
        // 仅当流与错误都与上一条目相同时才合并，否则新建条目。
        val nextEntries = if (last != null && last.stream == stream && last.error == error) {
            current.entries.dropLast(1) + last.copy(text = last.text + boundedText)
        } else {
            current.entries + ConsoleEntry(
                id = nextConsoleId++,
                stream = stream,
                text = boundedText,
                error = error,
            )
        }
        mutableConsoleState.value = ConsoleState(
            entries = nextEntries.takeLast(MAX_CONSOLE_ENTRIES),
            totalCharacters = (current.totalCharacters + boundedText.length).coerceAtMost(MAX_UI_CONSOLE_CHARS),
        )
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so the release runs outside its job.
        viewModelScope.launch(NonCancellable) { engine.release() }
        super.onCleared()
    }

    class Factory(
        context: Context,
        owner: SavedStateRegistryOwner,
        defaultArgs: Bundle? = null,
    ) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
        /**
         * Keeps only the application context, so the engine created for each ViewModel does not
         * reference the Context that was passed in.
         */
        private val appContext = context.applicationContext

        override fun <T : ViewModel> create(
            key: String,
            modelClass: Class<T>,
            handle: SavedStateHandle,
        ): T {
            // Throws IllegalArgumentException for any other ViewModel class. Each created
            // ViewModel gets its own new engine.
            require(modelClass.isAssignableFrom(MatlabLabViewModel::class.java))
            val engine = LocalCodeEngineFactory.create(appContext)
            @Suppress("UNCHECKED_CAST")
            return MatlabLabViewModel(handle, engine) as T
        }
    }

    /**
     * The two keys name the SavedStateHandle entries for the draft and the tab. The limits cap
     * console entries, console characters and undo history.
     */
    companion object {
        private const val KEY_DRAFT = "matlab_lab_draft"
        private const val KEY_TAB = "matlab_lab_tab"
        private const val MAX_CONSOLE_ENTRIES = 2_000
        private const val MAX_UI_CONSOLE_CHARS = 100_000
        private const val MAX_HISTORY_ENTRIES = 100
        val DEFAULT_CODE = """
            % 绘制正弦与余弦曲线
            clear;
            x = 0:0.05:2*pi;
            y1 = sin(x);
            y2 = cos(x);

            plot(x, y1, 'b-');
            hold on;
            plot(x, y2, 'r--');

            title('正弦与余弦曲线');
            xlabel('x');
            ylabel('幅值');
            legend('sin(x)', 'cos(x)');
            grid on;

            disp('绘图完成');
        """.trimIndent()
    }
}
