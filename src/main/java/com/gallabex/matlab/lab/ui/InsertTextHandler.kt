/*
 * Turns inserted text into an Insert editor command through the shared command id and command
 * state.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class InsertTextHandler(
    private val editingEnabled: Boolean,
    private val commandId: MutableState<Long>,
    private val editorCommand: MutableState<EditorCommand?>
): (String) -> Unit {
    override fun invoke(it: String) {
        // Text is ignored, and no command issued, while editing is disabled.
        if (editingEnabled) {
            issue(commandId, editorCommand, EditorCommandType.Insert, it)
        }
    }
}
