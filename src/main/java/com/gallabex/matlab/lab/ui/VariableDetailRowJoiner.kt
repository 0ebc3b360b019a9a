/*
 * Formats one row of values as a single bracketed line.
 */
package com.gallabex.matlab.lab.ui

internal object VariableDetailRowJoiner : (List<String>) -> CharSequence {
    override fun invoke(row: List<String>): CharSequence {
        // Example: ["1", "2"] becomes "[ 1   2 ]", and an empty row becomes "[  ]".
        return row.joinToString(prefix = "[ ", separator = "   ", postfix = " ]")
    }
}
