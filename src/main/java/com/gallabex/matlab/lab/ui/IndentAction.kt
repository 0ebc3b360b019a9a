package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class IndentAction(
    private val editingEnabled: Boolean,
    private val commandIdDelegate: MutableState<Long>,
    private val editorCommandDelegate: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        // editingEnabled is fixed at construction, so a change needs a new instance.
        if (editingEnabled) {
            issue(commandIdDelegate, editorCommandDelegate, EditorCommandType.Indent)
        }
    }
}
