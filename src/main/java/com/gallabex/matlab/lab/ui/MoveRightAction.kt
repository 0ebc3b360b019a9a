/*
 * Issues a MoveRight command through issue and the shared id and command states on every call,
 * with no editing check.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class MoveRightAction(
    private val commandIdState: MutableState<Long>,
    private val editorCommandState: MutableState<EditorCommand?>
) : () -> Unit {
    override fun invoke() {
        issue(commandIdState, editorCommandState, EditorCommandType.MoveRight)
    }
}
