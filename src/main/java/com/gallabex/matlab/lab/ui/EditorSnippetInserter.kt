package com.gallabex.matlab.lab.ui

internal class EditorSnippetInserter(
    private val editorState: EditorState,
    private val onCodeChange: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(snippet: String) {
        // Separate the snippet from existing code with a space, unless at a line start or the snippet begins with ';'
        val spacer = if (editorState.code.isNotEmpty() && !editorState.code.endsWith("\n") && !snippet.startsWith(";")) {
            " "
        } else {
            ""
        }
        // Always appends at the end. E.g. "a=1" plus "b" gives "a=1 b", and "a=1\n" plus "b" gives
        // "a=1\nb".
        onCodeChange(editorState.code + spacer + snippet)
    }
}
