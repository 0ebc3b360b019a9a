package com.gallabex.matlab.lab.ui

import kotlin.text.Regex

object MatlabCodeFormatter {
    private val increaseIndent = Regex("^\\s*(if|for|parfor|while|switch|try|function|classdef|spmd|properties|methods|events|enumeration)\\b")
    private val decreaseIndent = Regex("^\\s*(end|elseif|else|case|otherwise|catch)\\b")
    private val increaseAfterDecrease = Regex("^\\s*(elseif|else|case|otherwise|catch)\\b")
    private val closedOnSameLine = Regex("\\bend\\s*;?\\s*$")

    fun format(code: String): String {
        val indentUnit = "    "
        var indent = 0
        return code.lines().joinToString("\n") { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@joinToString ""
            // Dedent before printing; the clamp at zero keeps an unmatched end from going
            // negative.
            if (decreaseIndent.containsMatchIn(trimmed)) indent = (indent - 1).coerceAtLeast(0)
            val formatted = indentUnit.repeat(indent) + trimmed
            // Branch words indent again, so else lines up with its if while both bodies sit four
            // spaces deeper. A block closed by end on its own line, like "if a, b = 1; end", does not.
            if ((increaseIndent.containsMatchIn(trimmed) || increaseAfterDecrease.containsMatchIn(trimmed)) &&
                !closedOnSameLine.containsMatchIn(trimmed)
            ) {
                indent += 1
            }
            formatted
        }
    }
}
