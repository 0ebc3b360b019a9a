/*
 * Issues an Outdent command through the shared id and command states, only when editingEnabled is
 * true; that flag is fixed for the instance's lifetime.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class OutdentAction(
    private val editingEnabled: Boolean,
    private val commandIdState: MutableState<Long>,
    private val editorCommandState: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        if (editingEnabled) {
            issue(commandIdState, editorCommandState, EditorCommandType.Outdent)
        }
    }
}
