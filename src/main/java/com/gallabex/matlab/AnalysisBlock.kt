/*
 * One analysis chunk: text, a code flag, and optional table rows.
 */
package com.gallabex.matlab

data class AnalysisBlock(
    val text: String,
    val isCode: Boolean = false,
    val tableRows: List<List<String>> = emptyList(),
)
