package com.gallabex.muban.page3

private class ClearQueryAction(
    private val onQueryChange: (String) -> Unit,
    private val focusManager: androidx.compose.ui.focus.FocusManager
) : () -> Unit {
    /**
     * The query is emptied first, then focus is dropped from the field.
     */
    override fun invoke() {
        onQueryChange.invoke("")
        focusManager.clearFocus()
    }
}
