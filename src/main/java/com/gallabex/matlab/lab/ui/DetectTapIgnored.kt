/*
 * Listens for taps on a pointer input region and deliberately does nothing with them.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapIgnored() {
    detectTapGestures(onTap = NoOpTapHandler)
}
