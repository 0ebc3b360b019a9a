package com.gallabex.matlab.lab.ui

import androidx.compose.runtime.MutableState

internal class HideCapabilitiesAction(
    private val capabilitiesVisibleDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only hides; calling it again leaves the flag false.
        capabilitiesVisibleDelegate.value = false
    }
}
