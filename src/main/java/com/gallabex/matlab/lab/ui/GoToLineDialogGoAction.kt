/*
 * Passes validLine to onGo when invoked; a null validLine turns the call into a no-op.
 */
package com.gallabex.matlab.lab.ui

internal class GoToLineDialogGoAction(
    private val validLine: Int?,
    private val onGo: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        validLine?.let(onGo)
    }
}
