/*
 * Sets the shared capabilitiesVisibleState to false on every call, so repeated calls leave it
 * false.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class HideCapabilitiesAction(
    private val capabilitiesVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        capabilitiesVisibleState.value = false
    }
}
