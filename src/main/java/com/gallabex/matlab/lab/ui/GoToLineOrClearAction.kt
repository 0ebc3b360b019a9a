package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class GoToLineOrClearAction(
    private val editorState: EditorState,
    private val onGoToLine: (Int) -> Unit,
    private val clearEditorVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // An empty editor has nothing to clear, so just jump to the first line
        if (editorState.code.isEmpty()) {
            onGoToLine(1)
        } else {
            // With code present only the clear prompt is shown; onGoToLine is not called on this
            // path.
            clearEditorVisibleState.value = true
        }
    }
}
