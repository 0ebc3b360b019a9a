package com.gallabex.muban.page3

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Search box drawn as one lazy-list item. The caller owns the query, and every edit goes back
 * through onQueryChange.
 */
private class SearchFieldContent(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val dirty: Int,
    private val focusManager: androidx.compose.ui.focus.FocusManager
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val provider = DaimaFragmentSingletons
        val modifier = Modifier.fillMaxWidth()
        val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
        val colors = androidx.compose.material3.TextFieldDefaults.outlinedTextFieldColors(
            containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
            unfocusedBorderColor = androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant,
        )
        // singleLine with ImeAction.Search shows a search key on the keyboard. Pressing it runs
        // ClearFocusAction with the same focusManager.
        androidx.compose.material3.OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = modifier,
            placeholder = provider.lambda3,
            leadingIcon = provider.lambda4,
            trailingIcon = SearchTrailingIcon(query, onQueryChange, dirty),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(imeAction = androidx.compose.ui.text.input.ImeAction.Search),
            keyboardActions = androidx.compose.foundation.text.KeyboardActions(onSearch = ClearFocusAction(focusManager)),
            singleLine = true,
            shape = shape,
            colors = colors,
        )
    }
}
