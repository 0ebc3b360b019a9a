/*
 * Lays out the MATLAB lab screen without holding any data of its own: code, console, workspace,
 * plots and run status come in as state objects, and every user action goes back out through
 * callbacks. A column stacks an engine status banner, an optional editor header, the code editor,
 * a quick-input bar, optional result tabs and the operation bar. The result sheet and the variable
 * detail sheet are drawn over that column in the same box. Only whether the result sheet is open
 * is decided here, and running code or choosing a tab opens it.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gallabex.matlab.lab.engine.EngineError
import com.gallabex.matlab.lab.engine.PlotSpec
import com.gallabex.matlab.lab.engine.VariableInfo

@Composable
internal fun LegacyMatlabLabScreen(
    selectedTab: MatlabLabTab,
    consoleState: ConsoleState,
    workspaceState: WorkspaceState,
    plotState: PlotState,
    runState: RunUiState,
    onSelectTab: (MatlabLabTab) -> Unit,
    onClearConsole: () -> Unit,
    onErrorClick: (EngineError) -> Unit,
    onSelectVariable: (VariableInfo?) -> Unit,
    onSelectPlot: (Int) -> Unit,
    onFullScreenPlot: () -> Unit,
    onExportPlot: (PlotSpec) -> Unit,
    editorState: EditorState,
    onCodeChange: (String) -> Unit,
    onRun: () -> Unit,
    onCancel: () -> Unit,
    onFormat: () -> Unit,
) {
    // Held with remember, so it survives recomposition but resets when the screen leaves
    // composition. Run, tab selection and the view-results toggle set it, and onHideResults clears
    // it.
    var resultsVisible by remember { mutableStateOf(false) }
    var examplesVisible by remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Short screens drop the editor header and the result tabs.
        val isCompact = maxHeight < 480.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
        ) {
            // The banner animates in while the engine is unavailable or still initializing, and
            // out for any other status.
            AnimatedVisibility(
                visible = runState.status == RunStatus.EngineUnavailable ||
                    runState.status == RunStatus.EngineInitializing,
            ) {
                EngineUnavailableBanner(
                    runState = runState,
                    onOpenMatlabPage = {},
                    onSelectInternalEngine = {},
                )
            }

            // For example, at 400 dp of height isCompact is true, so this header row and the
            // ResultSwitcher below are skipped.
            if (!isCompact) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "脚本编辑器",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "自动保存草稿 · 语法高亮 · 行号",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    TextButton(onClick = { examplesVisible = !examplesVisible }) {
                        Text("示例")
                    }
                    TextButton(onClick = onFormat) {
                        Text("格式化")
                    }
                }
            }

            // weight(1f) gives the editor all height left after the other rows, so it grows when
            // compact mode removes the header and tabs.
            MatlabCodeEditor(
                state = editorState,
                onCodeChange = onCodeChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .testTag("matlab_editor"),
            )

            // The String returned by editorState.insertText is sent through onCodeChange, so an
            // inserted snippet reaches the caller the same way typed edits do.
            QuickInputBar(
                onInsertText = { snippet -> onCodeChange(editorState.insertText(snippet)) },
            )

            if (!isCompact) {
                ResultSwitcher(
                    selectedTab = selectedTab,
                    variableCount = workspaceState.variables.size,
                    plotCount = plotState.plots.size,
                    hasConsoleEntries = consoleState.entries.isNotEmpty(),
                    onSelectTab = { tab -> onSelectTab(tab); resultsVisible = true },
                )
            }

            OperationBar(
                runState = runState,
                onRun = { onRun(); resultsVisible = true },
                onCancel = onCancel,
                onViewResults = { resultsVisible = !resultsVisible },
            )
        }

        // Drawn after the Column inside the same box, so the sheet sits above the editor. Its own
        // tab changes go straight to onSelectTab because the sheet is already open.
        if (resultsVisible) {
            ResultSheet(
                selectedTab = selectedTab,
                consoleState = consoleState,
                workspaceState = workspaceState,
                plotState = plotState,
                runState = runState,
                onHideResults = { resultsVisible = false },
                onSelectTab = onSelectTab,
                onClearConsole = onClearConsole,
                onErrorClick = onErrorClick,
                onSelectVariable = onSelectVariable,
                onSelectPlot = onSelectPlot,
                onFullScreenPlot = onFullScreenPlot,
                onExportPlot = onExportPlot,
                onCancel = onCancel,
            )
        }

        // Shown whenever the workspace has a selected variable, whether or not the result sheet is
        // open. Hiding it sends null back, which clears the selection.
        workspaceState.selectedVariable?.let { state ->
            VariableDetailSheet(
                state = state,
                onHide = { onSelectVariable(null) },
            )
        }
    }
}
