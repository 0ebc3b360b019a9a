/*
 * Lazy-list row pairing a fixed label with a text button that calls onUpgrade when clicked.
 * Because the label has weight 1f, it takes whatever width the button leaves and wraps there, so
 * it never pushes the button off the row.
 */
package com.gallabex.muban.page3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class UpgradeRow(
    private val onUpgrade: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The 4 dp start inset and Start arrangement set the left edge, and vertical centering
        // keeps the label level with the button.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "\u524d 10 \u8bfe\u514d\u8d39\u5f00\u653e",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button's content lambda comes from the shared singleton object rather than being
            // built in this row.
            TextButton(
                onClick = onUpgrade,
                content = DaimaFragmentSingletons.unlockAllText,
            )
        }
    }
}
