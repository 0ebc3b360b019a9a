/*
 * Suspends while detecting taps in this pointer scope and calls the dismiss request on every tap.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDismissGestures(onDismissRequest: () -> Unit) {
    detectTapGestures(onTap = { onDismissRequest() })
}
