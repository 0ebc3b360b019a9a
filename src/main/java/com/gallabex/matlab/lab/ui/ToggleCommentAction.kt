package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ToggleCommentAction(
    private val editingEnabled: Boolean,
    private val commandIdDelegate: MutableState<Long>,
    private val editorCommandDelegate: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        // Disabled editing drops the request; commandIdDelegate and editorCommandDelegate stay
        // untouched.
        if (editingEnabled) {
            issue(commandIdDelegate, editorCommandDelegate, EditorCommandType.ToggleComment)
        }
    }
}
