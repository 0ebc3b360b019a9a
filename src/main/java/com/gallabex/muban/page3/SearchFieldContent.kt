/*
 * Renders a single-line outlined search field as a lazy-list item, driven entirely by the caller's
 * query and onQueryChange. Every keystroke goes straight to onQueryChange, so the field shows new
 * text only once the caller passes it back as query. The trailing icon gets the same query and
 * callback. The keyboard's Search action runs ClearFocusAction on the shared FocusManager.
 */
package com.gallabex.muban.page3

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

private class SearchFieldContent(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val focusManager: FocusManager
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // ClearFocusAction receives only the FocusManager, not the query. Colors override just the
        // surface container and the unfocused border; every other color keeps the outlined-field
        // defaults.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = DaimaFragmentSingletons.searchPlaceholder,
            leadingIcon = DaimaFragmentSingletons.searchIcon,
            trailingIcon = SearchTrailingIcon(query, onQueryChange),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = ClearFocusAction(focusManager)),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                containerColor = MaterialTheme.colorScheme.surface,
                unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
            ),
        )
    }
}
