/*
 * Handles taps in this pointer scope with an empty action, so they trigger nothing.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectNoOpGestures() {
    detectTapGestures(onTap = { })
}
