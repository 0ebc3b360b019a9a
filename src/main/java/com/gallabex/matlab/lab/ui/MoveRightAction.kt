package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class MoveRightAction(
    private val commandIdDelegate: MutableState<Long>,
    private val editorCommandDelegate: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        // No editingEnabled check; every call issues the MoveRight command.
        issue(commandIdDelegate, editorCommandDelegate, EditorCommandType.MoveRight)
    }
}
