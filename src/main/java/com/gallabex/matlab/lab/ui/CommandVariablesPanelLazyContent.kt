/*
 * Fills a lazy list with the workspace variables held in state, each shown as a rounded, clickable
 * row that passes its variable to onVariableClick. The instance is itself the LazyListScope
 * builder, so it can be handed to a lazy column where a content lambda is expected. When the list
 * is empty, a single placeholder card is added instead; the items call still runs but adds no
 * rows.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.gallabex.matlab.lab.engine.VariableInfo

internal class CommandVariablesPanelLazyContent(
    private val state: WorkspaceState,
    private val onVariableClick: (VariableInfo) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        if (state.variables.isEmpty()) {
            lazyColumn.item {
                CommandDeck(
                    title = "暂无变量",
                    body = "先运行一行表达式，工作区变量会以紧凑行的形式显示。",
                )
            }
        }
        // Each row is keyed by VariableNameSelector. Compose needs lazy list keys to be unique, so
        // two variables giving the same key would throw.
        lazyColumn.items(
            items = state.variables,
            key = VariableNameSelector,
        ) { variable ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(CommandRaised)
                    .clickable(role = Role.Button) { onVariableClick(variable) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name and the right-hand column each take weight 1f, so the row width is
                // split in half. Long text is cut with an ellipsis instead of pushing the other
                // side.
                Text(
                    variable.name,
                    Modifier.weight(1f),
                    color = CommandText,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    // Joins the type and size with a middle dot, so type double with size 1x3
                    // shows as "double · 1x3".
                    Text(
                        "${variable.type} · ${variable.sizeLabel}",
                        color = CommandBlue,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        variable.preview,
                        color = CommandMuted,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
