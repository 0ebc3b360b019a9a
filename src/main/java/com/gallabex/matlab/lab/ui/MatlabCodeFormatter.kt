package com.gallabex.matlab.lab.ui

import kotlin.text.Regex

object MatlabCodeFormatter {
    private val increaseIndent = Regex("^\\s*(if|for|while|switch|try|function|classdef)\\b")
    private val decreaseIndent = Regex("^\\s*(end|elseif|else|case|otherwise|catch)\\b")
    private val increaseAfterDecrease = Regex("^\\s*(elseif|else|case|otherwise|catch)\\b")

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
            // spaces deeper.
            if (increaseIndent.containsMatchIn(trimmed) || increaseAfterDecrease.containsMatchIn(trimmed)) {
                indent += 1
            }
            formatted
        }
    }
}
