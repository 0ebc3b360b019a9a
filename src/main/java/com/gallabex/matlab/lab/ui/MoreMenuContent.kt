/*
 * Draws the dropdown menu with four actions: capabilities, restart, clear editor and clear
 * console. The shared moreExpanded state decides whether the menu is open. Every item collapses
 * the menu before it acts. Three items only raise a visibility flag for other code to observe,
 * while clear console calls onClearConsole directly. Both clear entries are disabled when there is
 * nothing to clear.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClearAll
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MoreMenuContent(
    private val moreExpanded: MutableState<Boolean>,
    private val capabilitiesVisible: MutableState<Boolean>,
    private val resetVisible: MutableState<Boolean>,
    private val editingEnabled: Boolean,
    private val editorState: EditorState,
    private val clearEditorVisible: MutableState<Boolean>,
    private val consoleState: ConsoleState,
    private val onClearConsole: () -> Unit
) {
    @Composable
    operator fun invoke() {
        DropdownMenu(
            expanded = moreExpanded.value,
            onDismissRequest = { moreExpanded.value = false }
        ) {
            // Clear editor needs editing to be allowed and the code to be non-empty. For example,
            // empty code keeps the item disabled even when editing is enabled.
            val clearEnabled = editingEnabled && editorState.code.isNotEmpty()
            // Clear console is enabled only while the console holds at least one entry, whether or
            // not editing is allowed.
            val clearConsoleEnabled = consoleState.entries.isNotEmpty()
            DropdownMenuItem(
                text = { Text(UiTextResources.Capabilities.title) },
                onClick = {
                    moreExpanded.value = false
                    capabilitiesVisible.value = true
                },
                leadingIcon = { Icon(Icons.Rounded.Policy, contentDescription = null) }
            )
            // Restart does not reset anything here; it only sets resetVisible for whatever
            // observes that state.
            DropdownMenuItem(
                text = { Text(UiTextResources.Status.restart) },
                onClick = {
                    moreExpanded.value = false
                    resetVisible.value = true
                },
                leadingIcon = { Icon(Icons.Rounded.Restore, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(UiTextResources.Workspace.clearEditor) },
                onClick = {
                    moreExpanded.value = false
                    clearEditorVisible.value = true
                },
                leadingIcon = { Icon(Icons.Rounded.DeleteSweep, contentDescription = null) },
                enabled = clearEnabled
            )
            // Unlike the other items, this one performs its action immediately through the
            // callback.
            DropdownMenuItem(
                text = { Text(UiTextResources.ConsoleMenu.clear) },
                onClick = {
                    moreExpanded.value = false
                    onClearConsole()
                },
                leadingIcon = { Icon(Icons.Rounded.ClearAll, contentDescription = null) },
                enabled = clearConsoleEnabled
            )
        }
    }
}
