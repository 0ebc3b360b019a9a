/*
 * Builds the lazy-list rows for the workspace variables panel: when the variable list is empty a
 * placeholder row appears, otherwise each variable becomes a rounded, clickable surface that
 * passes the clicked variable to the supplied callback.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gallabex.matlab.lab.engine.VariableInfo

/**
 * Implements the LazyListScope function type, so an instance can be passed wherever list content
 * is expected.
 */
private class VariablesPanelContent(
    private val state: WorkspaceState,
    private val onVariableClick: (VariableInfo) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // Placeholder entry when the workspace holds no variables
            if (state.variables.isEmpty()) {
                // An empty list yields exactly this one row.
                item { CommandDeck("暂无变量", "先运行一行表达式，工作区变量会以紧凑行的形式显示。") }
            }
            // Compose requires these keys to be unique, so two variables with the same key make
            // the list throw.
            items(
                items = state.variables,
                key = VariableNameSelector
            ) { variable ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .clickable { onVariableClick(variable) },
                    tonalElevation = 2.dp,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    VariableItem(variable)
                }
            }
        }
    }
}
