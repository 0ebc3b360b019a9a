/*
 * Consumes taps within this pointer input area without acting on them, by passing each to a no-op
 * handler.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitIgnoreTap() {
    detectTapGestures(onTap = NoOpOffsetHandler)
}
