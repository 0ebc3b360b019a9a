/*
 * Hides the software keyboard when invoked; a null controller makes the call do nothing.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HideKeyboardAction(
    private val keyboard: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
    }
}
