package com.gallabex.matlab.lab.ui

/**
 * Search and replacement are captured now, so stale text persists until rebuilt.
 */
fun SearchReplaceDialogAction(
    replaceMode: Boolean,
    onReplace: ((String, String) -> Unit),
    search: String,
    replacement: String,
    onFind: ((String) -> Unit)
): (() -> Unit) {
    val replaceAction = {
        if (replaceMode) {
            onReplace.invoke(search, replacement)
        } else {
            onFind.invoke(search)
        }
    }
    return replaceAction
}
