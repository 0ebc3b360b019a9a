/*
 * Holds the composable pieces and the keyboard action of the catalog's search bar. The object's
 * lambdas are made once and shared by every caller, while SearchTrailingIcon returns a new lambda
 * on each call that closes over the current query and callback.
 */
package com.gallabex.muban.page3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager

/** The catalog's shared composable pieces: search placeholder, search icon and the unlock label. */
internal object DaimaFragmentSingletons {
    val searchPlaceholder: @Composable () -> Unit = { Text("搜索课程") }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
    val unlockAllText: @Composable RowScope.() -> Unit = { Text("解锁全部课程") }
}

/** The clear button of the search field, shown only while there is a query. */
internal fun SearchTrailingIcon(query: String, onQueryChange: (String) -> Unit): @Composable () -> Unit = {
    if (query.isNotEmpty()) {
        // Clearing sends an empty string through onQueryChange, so on the next composition the
        // query is empty and this button is gone.
        IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Default.Clear, contentDescription = "清除搜索") }
    }
}

/**
 * Serves as a keyboard action: it ignores the scope and clears focus through the given
 * FocusManager.
 */
internal class ClearFocusAction(private val focusManager: FocusManager) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = focusManager.clearFocus()
}
