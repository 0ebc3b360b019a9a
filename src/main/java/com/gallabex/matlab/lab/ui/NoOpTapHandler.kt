/*
 * Tap callback that ignores the tap position and does nothing.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.ui.geometry.Offset

internal object NoOpTapHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) = Unit
}
