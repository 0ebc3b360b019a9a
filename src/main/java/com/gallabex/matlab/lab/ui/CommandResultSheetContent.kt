/*
 * Composes the result sheet for a command run: a header with a fixed title, a status line and a
 * close button, a stop button shown only while a run is active, a tab row, and the panel for the
 * selected tab. The caller passes state and callbacks through the constructor, and invoke() reads
 * them during composition. User actions leave only through those callbacks, and nothing here
 * changes state directly. selectedTab drives both the highlighted tab and the panel that is
 * composed, so the two always agree.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gallabex.matlab.lab.engine.EngineError
import com.gallabex.matlab.lab.engine.PlotSpec
import com.gallabex.matlab.lab.engine.VariableInfo

/**
 * Bundles every piece of state and callback the sheet needs, so callers build one instance and
 * then invoke it.
 */
internal class CommandResultSheetContent(
    private val runState: RunUiState,
    private val onCancel: () -> Unit,
    private val selectedTab: MatlabLabTab,
    private val consoleState: ConsoleState,
    private val onClearConsole: () -> Unit,
    private val onErrorClick: (EngineError) -> Unit,
    private val workspaceState: WorkspaceState,
    private val onSelectVariable: (VariableInfo) -> Unit,
    private val plotState: PlotState,
    private val onSelectPlot: (Int) -> Unit,
    private val onFullScreenPlot: () -> Unit,
    private val onExportPlot: (PlotSpec) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelectTab: (MatlabLabTab) -> Unit
) {
    /**
     * As an operator, invoke lets a built instance be called like a composable function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Weight 1f gives the title column all the width the close button does not use,
                // which pushes the button to the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "运行结果",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = CommandText
                    )
                    // Label and color are both derived from the same runState, so the wording and
                    // tint of the status change together.
                    Text(
                        text = statusLabel(runState),
                        style = MaterialTheme.typography.labelMedium,
                        color = statusColor(runState),
                        modifier = Modifier.semantics { }
                    )
                }
                IconButton(onClick = onDismiss) {
                    CommandDeckCloseIcon()
                }
            }
            // Outside the Running status the stop button is not composed at all, so onCancel
            // cannot fire for a run that has finished.
            if (runState.status == RunStatus.Running) {
                OutlinedButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                        .heightIn(min = 48.dp)
                        .testTag("result_stop_button"),
                    enabled = !isCancellationPending(runState),
                    onClick = onCancel
                ) {
                    StopButtonContent(runState)
                }
            }
            // TabRow highlights the tab at selectedTab.ordinal, so MatlabLabTab's declaration
            // order must match the order in which CommandResultTabs emits its tabs.
            TabRow(
                selectedTabIndex = selectedTab.ordinal,
                containerColor = CommandSurface,
                contentColor = CommandBlue
            ) {
                CommandResultTabs(
                    selectedTab = selectedTab,
                    onSelectTab = onSelectTab
                )
            }
            // Each MatlabLabTab value maps to exactly one panel, and adding an enum entry needs a
            // matching branch here.
            when (selectedTab) {
                MatlabLabTab.Console -> CommandConsolePanel(
                    state = consoleState,
                    onClear = onClearConsole,
                    onOpenLine = onErrorClick
                )

                MatlabLabTab.Variables -> CommandVariablesPanel(
                    state = workspaceState,
                    onOpenVariable = onSelectVariable
                )

                MatlabLabTab.Plot -> MatlabPlotPanel(
                    state = plotState,
                    onSelectPlot = onSelectPlot,
                    onFullScreen = onFullScreenPlot,
                    onExport = onExportPlot
                )
            }
        }
    }
}
