/*
 * A callback that does nothing when invoked and returns Unit.
 */
package com.gallabex.matlab.lab.ui

private object VariableDetailSheetDismiss : () -> Unit {
    override fun invoke() = Unit
}
