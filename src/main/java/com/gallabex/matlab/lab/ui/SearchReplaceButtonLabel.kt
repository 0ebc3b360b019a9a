/*
 * Picks the button caption from replaceMode: the replace-all text in replace mode, otherwise the
 * find-next text.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SearchReplaceButtonLabel(replaceMode: Boolean) {
    val buttonLabel = if (replaceMode) "全部替换" else "查找下一处"
    Text(buttonLabel)
}
