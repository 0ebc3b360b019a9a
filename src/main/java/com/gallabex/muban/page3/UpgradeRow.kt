package com.gallabex.muban.page3

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item with a notice text and a button that calls onUpgrade.
 */
private class UpgradeRow(
    private val onUpgrade: () -> Unit,
    private val dirty: Int
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val provider = DaimaFragmentSingletons
        // Only the start is padded, so the button sits flush at the row end.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 4.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the button leaves, so long text wraps
            // instead of pushing the button out of the row.
            androidx.compose.material3.Text(
                text = "\u524d 10 \u8bfe\u514d\u8d39\u5f00\u653e",
                modifier = Modifier.weight(1f),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            androidx.compose.material3.TextButton(
                onClick = onUpgrade,
                content = provider.lambda6,
            )
        }
    }
}
