/*
 * Issues a ToggleComment command through issue and the shared id and command states;
 * editingEnabled is fixed at construction, so it gates every call.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class ToggleCommentAction(
    private val editingEnabled: Boolean,
    private val commandIdState: MutableState<Long>,
    private val editorCommandState: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        // Disabled editing drops the request; commandIdState and editorCommandState stay
        // untouched.
        if (editingEnabled) {
            issue(commandIdState, editorCommandState, EditorCommandType.ToggleComment)
        }
    }
}
