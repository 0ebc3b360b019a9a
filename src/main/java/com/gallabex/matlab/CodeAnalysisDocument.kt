/*
 * Holds analysis sections and renders them as plain text, adding a header line when the result is
 * a local fallback.
 */
package com.gallabex.matlab

data class CodeAnalysisDocument(
    val sections: List<AnalysisSection>,
    val localFallback: Boolean = false
) {
    /**
     * The final trim removes the blank line left after the last section.
     */
    fun toPlainText(): String = buildString {
        if (localFallback) {
            appendLine("本地基础检查（云端分析未完成）")
            appendLine()
        }
        for (section in sections) {
            appendLine(section.title)
            for (block in section.blocks) appendLine(block.text)
            appendLine()
        }
    }.trim()
}
