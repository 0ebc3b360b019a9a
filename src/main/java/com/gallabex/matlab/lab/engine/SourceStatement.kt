/*
 * Pairs one statement's text with its line, column and suppressed flag.
 */
package com.gallabex.matlab.lab.engine

internal data class SourceStatement(
    val text: String,
    val line: Int,
    val column: Int,
    val suppressed: Boolean,
)
