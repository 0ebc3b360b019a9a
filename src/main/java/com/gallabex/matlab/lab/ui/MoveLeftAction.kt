package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class MoveLeftAction(
    private val commandIdDelegate: MutableState<Long>,
    private val editorCommandDelegate: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        // Not gated on editingEnabled, unlike Indent, so cursor moves are always issued.
        issue(commandIdDelegate, editorCommandDelegate, EditorCommandType.MoveLeft)
    }
}
