package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

private class GoToLineInputChange(private val line: MutableState<String>) : (String) -> Unit {
    /**
     * Eight digits is at most 99,999,999, which fits in an Int. Pasted "a1b2" becomes "12", and
     * input with no digits becomes "".
     */
    override fun invoke(currentLine: String) {
        // Keep only digits, at most 8 of them.
        line.value = currentLine.filter(Char::isDigit).take(8)
    }
}
