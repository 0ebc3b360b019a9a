/*
 * Returns a callback that passes search and replacement to onReplace in replace mode, or only
 * search to onFind.
 */
package com.gallabex.matlab.lab.ui

fun SearchReplaceDialogAction(
    replaceMode: Boolean,
    onReplace: (String, String) -> Unit,
    search: String,
    replacement: String,
    onFind: (String) -> Unit,
): () -> Unit = {
    if (replaceMode) {
        onReplace(search, replacement)
    } else {
        onFind(search)
    }
}
