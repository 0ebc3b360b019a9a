/*
 * Fills a dropdown column with restart, clear-editor and clear-console items, and every item's
 * handler shares the moreExpanded state. invoke is a ColumnScope extension, so it has to be called
 * from inside a menu's column content.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LegacyMoreMenuContent(
    private val moreExpanded: MutableState<Boolean>,
    private val onReset: () -> Unit,
    private val onClearEditor: () -> Unit,
    private val onClearConsole: () -> Unit,
) {
    // Each item closes the menu before running its action.
    @Composable
    operator fun ColumnScope.invoke() {
        // remember is keyed on the state and the callback, so each handler object survives
        // recompositions and is rebuilt only when one of those changes, which keeps onClick
        // stable.
        DropdownMenuItem(
            text = MatlabLabScreenSingletons.restartText,
            onClick = remember(moreExpanded, onReset) { ResetMenuAction(moreExpanded, onReset) },
        )
        DropdownMenuItem(
            text = MatlabLabScreenSingletons.clearEditorText,
            onClick = remember(moreExpanded, onClearEditor) { ClearEditorMenuAction(moreExpanded, onClearEditor) },
        )
        DropdownMenuItem(
            text = MatlabLabScreenSingletons.clearConsoleText,
            onClick = remember(moreExpanded, onClearConsole) { ClearConsoleMenuAction(moreExpanded, onClearConsole) },
        )
    }
}
