/*
 * Holds a line count, longest line length and minimap line strings.
 */
package com.gallabex.matlab.lab.ui

internal data class EditorTextMetrics(
    val lineCount: Int,
    val longestLineLength: Int,
    val minimapLines: List<String>,
)
