/*
 * Lays out the MATLAB lab screens in Compose. MatlabLabRoute collects every state flow of
 * MatlabLabViewModel and passes the values down, with view-model method references as callbacks.
 * MatlabPlotFullScreen reads the same plotState and calls the same selectPlot, so the embedded
 * plot and the full-screen plot agree on which plot is selected. The smaller composables below
 * (quick input bar, tab switcher, operation bar, result and variable sheets, console and variables
 * panels) take only plain state and lambdas, and every user action goes back up through those
 * lambdas.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gallabex.matlab.lab.engine.EngineError
import com.gallabex.matlab.lab.engine.PlotSpec
import com.gallabex.matlab.lab.engine.VariableInfo

/**
 * The lab screen wired to its view model: the top bar (title, back, examples, save, settings and
 * the more menu) over LegacyMatlabLabScreen. Running goes through [onRun], so the caller can check
 * the quota first.
 */
@Composable
fun MatlabLabRoute(
    viewModel: MatlabLabViewModel,
    onBack: () -> Unit = MatlabLabRouteNoOp1,
    showExamples: Boolean = true,
    onOpenPlot: () -> Unit = MatlabLabRouteNoOp2,
    onExportPlot: (PlotSpec) -> Unit,
    onRun: () -> Unit,
    onSettings: () -> Unit,
    onSave: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least started, and each new value
    // recomposes this route and the screen below it.
    val editorState by viewModel.editorState.collectAsStateWithLifecycle()
    val runState by viewModel.runUiState.collectAsStateWithLifecycle()
    val consoleState by viewModel.consoleState.collectAsStateWithLifecycle()
    val workspaceState by viewModel.workspaceState.collectAsStateWithLifecycle()
    val plotState by viewModel.plotState.collectAsStateWithLifecycle()
    val selectedTab by viewModel.selectedTab.collectAsStateWithLifecycle()
    // Kept as a MutableState holder rather than a delegated var, so the top-bar actions receive
    // the holder and can read and set the more-menu flag through it.
    val moreExpanded = remember { mutableStateOf(false) }
    // Remembered only in this composition, so the examples menu starts closed each time the route
    // enters composition.
    var examplesExpanded by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { LegacyScreenTitleContent(runState)() },
                navigationIcon = { LegacyBackButton(showExamples, onBack)() },
                actions = {
                    if (showExamples) {
                        // The Box anchors the dropdown to the examples button. The whole examples
                        // menu exists only when showExamples is true.
                        Box {
                            TextButton(onClick = { examplesExpanded = true }) { Text("示例") }
                            DropdownMenu(expanded = examplesExpanded, onDismissRequest = { examplesExpanded = false }) {
                                // Choosing an example closes the menu first and then hands the
                                // example to insertExample.
                                MATLAB_EXAMPLES.forEach { example ->
                                    DropdownMenuItem(
                                        text = { Text(example.title) },
                                        onClick = {
                                            examplesExpanded = false
                                            viewModel.insertExample(example)
                                        },
                                    )
                                }
                            }
                        }
                    }
                    IconButton(onClick = onSave) { Icon(Icons.Default.Save, contentDescription = "保存到代码库") }
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
                    LegacyMatlabLabScreenTopBarActions(
                        moreExpanded, viewModel::resetSession, viewModel::clearEditor, viewModel::clearConsole,
                    ).invoke(this)
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Most callbacks are view-model method references. Running, opening the plot full
            // screen and exporting go to the caller's lambdas instead, so the caller can act
            // before the view model is involved.
            LegacyMatlabLabScreen(
                selectedTab = selectedTab,
                consoleState = consoleState,
                workspaceState = workspaceState,
                plotState = plotState,
                runState = runState,
                onSelectTab = viewModel::selectTab,
                onClearConsole = viewModel::clearConsole,
                onErrorClick = viewModel::focusError,
                onSelectVariable = viewModel::selectVariable,
                onSelectPlot = viewModel::selectPlot,
                onFullScreenPlot = onOpenPlot,
                onExportPlot = onExportPlot,
                editorState = editorState,
                onCodeChange = viewModel::updateCode,
                onRun = onRun,
                onCancel = viewModel::cancel,
                onFormat = viewModel::formatCode,
            )
        }
    }
}

/** The selected plot over the whole screen, with back and PNG export. */
@Composable
fun MatlabPlotFullScreen(
    viewModel: MatlabLabViewModel,
    onBack: () -> Unit,
    onExport: (PlotSpec) -> Unit,
) {
    val plotState by viewModel.plotState.collectAsStateWithLifecycle()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                // The title falls back to 图形 when no plot is selected or the selected plot's axes
                // have no title.
                Text(
                    plotState.selectedPlot?.axes?.title ?: "图形",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            // This screen already covers the display, so the panel is asked not to show its
            // full-screen action.
            MatlabPlotPanel(
                state = plotState,
                onSelectPlot = viewModel::selectPlot,
                onFullScreen = MatlabLabRouteNoOp1,
                onExport = onExport,
                modifier = Modifier.fillMaxSize().padding(12.dp),
                showFullScreenAction = false,
            )
        }
    }
}

@Composable
internal fun EngineUnavailableBanner(
    runState: RunUiState,
    onOpenMatlabPage: () -> Unit,
    onSelectInternalEngine: () -> Unit,
) {
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) {
        // Prefers the run state's own message and uses the status label only when the message is
        // null.
        Text(
            runState.message ?: statusLabel(runState),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.padding(12.dp),
        )
    }
}

/**
 * Button labels for quick input. The spaces exist only for display and are removed before the text
 * is inserted.
 */
private val QUICK_INPUTS = listOf("=", ";", "( )", "[ ]", ":", "'", ".^", "disp(", "plot(", "end")

@Composable
internal fun QuickInputBar(onInsertText: (String) -> Unit) {
    // The row scrolls sideways, so buttons past the screen edge can still be reached.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // For example, the button labelled ( ) inserts (), while .^ and disp( are inserted
        // unchanged.
        QUICK_INPUTS.forEach { snippet ->
            OutlinedButton(onClick = { onInsertText(snippet.replace(" ", "")) }) {
                Text(snippet, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

@Composable
internal fun ResultSwitcher(
    selectedTab: MatlabLabTab,
    variableCount: Int,
    plotCount: Int,
    hasConsoleEntries: Boolean,
    onSelectTab: (MatlabLabTab) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // One chip per MatlabLabTab entry, in declaration order. The when below must cover every
        // entry, so a new tab needs its own label branch here.
        MatlabLabTab.entries.forEach { tab ->
            val label = when (tab) {
                // The console chip gets a trailing dot once any entry exists. With 3 variables,
                // the Variables chip reads its title followed by 3.
                MatlabLabTab.Console -> if (hasConsoleEntries) "${tab.title} •" else tab.title
                MatlabLabTab.Variables -> "${tab.title} $variableCount"
                MatlabLabTab.Plot -> "${tab.title} $plotCount"
            }
            FilterChip(selected = tab == selectedTab, onClick = { onSelectTab(tab) }, label = { Text(label) })
        }
    }
}

@Composable
internal fun OperationBar(
    runState: RunUiState,
    onRun: () -> Unit,
    onCancel: () -> Unit,
    onViewResults: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While a run is in progress, the run button is replaced by a stop button. The stop button
        // is disabled once a cancel is pending, so it cannot send a second cancel.
        if (runState.status == RunStatus.Running) {
            OutlinedButton(onClick = onCancel, enabled = !isCancellationPending(runState), modifier = Modifier.weight(1f)) {
                StopButtonContent(runState)
            }
        } else {
            // Enabled only when runState.canRun is true. UI tests find this button by the
            // run_button tag.
            Button(onClick = onRun, enabled = runState.canRun, modifier = Modifier.weight(1f).testTag("run_button")) {
                Icon(Icons.Default.PlayArrow, contentDescription = null)
                Text("运行")
            }
        }
        // The results button is always shown, whatever the run status.
        TextButton(onClick = onViewResults) { Text("结果") }
    }
}

@Composable
internal fun ResultSheet(
    selectedTab: MatlabLabTab,
    consoleState: ConsoleState,
    workspaceState: WorkspaceState,
    plotState: PlotState,
    runState: RunUiState,
    onHideResults: () -> Unit,
    onSelectTab: (MatlabLabTab) -> Unit,
    onClearConsole: () -> Unit,
    onErrorClick: (EngineError) -> Unit,
    onSelectVariable: (VariableInfo?) -> Unit,
    onSelectPlot: (Int) -> Unit,
    onFullScreenPlot: () -> Unit,
    onExportPlot: (PlotSpec) -> Unit,
    onCancel: () -> Unit = MatlabLabRouteNoOp1,
) {
    Surface(color = CommandSurface, modifier = Modifier.fillMaxSize()) {
        // Builds the sheet body with CommandResultSheetContent and invokes the returned composable
        // at once. The arguments are positional, so their order must match that function's
        // parameters.
        CommandResultSheetContent(
            runState, onCancel, selectedTab, consoleState, onClearConsole, onErrorClick, workspaceState,
            onSelectVariable, plotState, onSelectPlot, onFullScreenPlot, onExportPlot, onHideResults, onSelectTab,
        )()
    }
}

@Composable
internal fun VariableDetailSheet(state: VariableInfo, onHide: () -> Unit) {
    // Uses the dark command-deck palette, so the text is drawn in CommandText over CommandSurface.
    Surface(color = CommandSurface, contentColor = CommandText, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(state.name, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = CommandText)
                    // Shows the type and size on one line, separated by a middle dot.
                    Text("${state.type} · ${state.sizeLabel}", color = CommandBlue, style = MaterialTheme.typography.labelSmall)
                }
                IconButton(onClick = onHide) { Icon(Icons.Default.Close, contentDescription = "关闭变量详情", tint = CommandText) }
            }
            VariableDetailText(state)
        }
    }
}

@Composable
internal fun CommandDeck(title: String, body: String) {
    // Padding is applied on both sides of the background. The outer 8 dp spaces cards apart
    // outside the rounded fill, and the inner 12 dp keeps the text off the card's edge.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).background(CommandRaised, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        Text(title, color = CommandText, fontWeight = FontWeight.SemiBold)
        Text(body, color = CommandMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The console entries; an entry with an error leads to its line. */
@Composable
internal fun CommandConsolePanel(state: ConsoleState, onClear: () -> Unit, onOpenLine: (EngineError) -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CommandDeckRowLabel()
            Spacer(Modifier.weight(1f))
            // Clearing is disabled when there are no entries to clear.
            TextButton(onClick = onClear, enabled = state.entries.isNotEmpty()) { Text("清空") }
        }
        // The empty-state card sits above the list. The list is still composed but has no items.
        if (state.entries.isEmpty()) CommandDeck("暂无输出", "运行代码后，输出与错误会显示在这里。")
        LazyColumn(Modifier.fillMaxSize().testTag("console_output")) {
            // Entries are keyed by id, so ids must be unique within the list, because LazyColumn
            // rejects duplicate keys.
            items(state.entries, key = { it.id }) { entry ->
                val error = entry.error
                Text(
                    text = entry.text + (error?.line?.let { "（第 $it 行，点按定位）" } ?: ""),
                    color = when (entry.stream) {
                        ConsoleStream.STDOUT -> CommandText
                        // stderr is drawn in light red, and system messages use the muted palette
                        // color.
                        ConsoleStream.STDERR -> Color(0xFFFF8A80)
                        ConsoleStream.SYSTEM -> CommandMuted
                    },
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = if (error != null) Modifier.clickable { onOpenLine(error) } else Modifier,
                )
            }
        }
    }
}

@Composable
internal fun CommandVariablesPanel(state: WorkspaceState, onOpenVariable: (VariableInfo) -> Unit) {
    // The items come from CommandVariablesPanelLazyContent, which is built from the workspace
    // state and the open-variable callback.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = CommandVariablesPanelLazyContent(state, onOpenVariable),
    )
}
