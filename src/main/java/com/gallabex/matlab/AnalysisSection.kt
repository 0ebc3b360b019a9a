/*
 * A titled, ordered list of blocks within an analysis document.
 */
package com.gallabex.matlab

data class AnalysisSection(
    val title: String,
    val blocks: List<AnalysisBlock>,
)
