/*
 * Shows the match status: only the case-sensitivity note for a blank query, a not-found note at
 * zero matches, otherwise the count.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SearchReplaceMatchLabel(search: String, matchCount: Int) {
    val matchLabel = if (search.isBlank()) {
        "区分大小写"
    } else if (matchCount == 0) {
        "未找到匹配内容 · 区分大小写"
    } else {
        "找到 " + matchCount + " 处匹配 · 区分大小写"
    }
    Text(matchLabel)
}
