/*
 * Watches for taps in this pointer input area and calls onDismiss on each one, suspending until
 * the gesture coroutine is cancelled.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitTapDismiss(onDismiss: () -> Unit) {
    detectTapGestures(onTap = { onDismiss() })
}
