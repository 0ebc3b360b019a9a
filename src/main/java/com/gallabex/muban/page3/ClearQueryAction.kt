/*
 * Zero-argument callback that resets the search query to an empty string, then clears focus.
 */
package com.gallabex.muban.page3

import androidx.compose.ui.focus.FocusManager

private class ClearQueryAction(
    private val onQueryChange: (String) -> Unit,
    private val focusManager: FocusManager
) : () -> Unit {
    override fun invoke() {
        onQueryChange("")
        focusManager.clearFocus()
    }
}
