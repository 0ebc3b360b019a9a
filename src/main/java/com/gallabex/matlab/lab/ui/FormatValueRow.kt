/*
 * Formats one row of value strings as a single bracketed line of text.
 */
package com.gallabex.matlab.lab.ui

internal object FormatValueRow : (List<String>) -> CharSequence {
    /**
     * For example, listOf("1", "2") gives "[ 1   2 ]", and an empty row gives "[  ]".
     */
    override fun invoke(row: List<String>): CharSequence = row.joinToString("   ", prefix = "[ ", postfix = " ]")
}
