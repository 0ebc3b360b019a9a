/*
 * Calls the given dismiss callback on every tap detected in a pointer input region.
 */
package com.gallabex.matlab.lab.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapToDismiss(onDismiss: () -> Unit) {
    detectTapGestures(onTap = { onDismiss() })
}
