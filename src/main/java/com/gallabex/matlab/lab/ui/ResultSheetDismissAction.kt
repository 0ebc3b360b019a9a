/*
 * A single shared no-argument callback whose invoke has no effect.
 */
package com.gallabex.matlab.lab.ui

private object ResultSheetDismissAction : () -> Unit {
    override fun invoke() = Unit
}
