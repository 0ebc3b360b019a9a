/*
 * Builds the top-bar row actions: an overflow icon button plus a dropdown menu filled by
 * LegacyMoreMenuContent. The caller-owned moreExpanded flag is the one open/closed state: the
 * button sets it, the menu reads it, and the menu content receives it along with the reset and
 * clear callbacks.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class LegacyMatlabLabScreenTopBarActions(
    private val moreExpanded: MutableState<Boolean>,
    private val onReset: () -> Unit,
    private val onClearEditor: () -> Unit,
    private val onClearConsole: () -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            Box {
                // Remembered per moreExpanded, so recomposition reuses one click lambda until a
                // different flag object is passed in.
                IconButton(
                    onClick = remember(moreExpanded) { { moreExpanded.value = true } },
                    content = MatlabLabScreenSingletons.moreIcon,
                )
                // Shown while moreExpanded is true; any dismiss request clears the flag.
                DropdownMenu(
                    expanded = moreExpanded.value,
                    onDismissRequest = remember(moreExpanded) { { moreExpanded.value = false } },
                ) {
                    with(LegacyMoreMenuContent(moreExpanded, onReset, onClearEditor, onClearConsole)) { invoke() }
                }
            }
        }
    }
}
