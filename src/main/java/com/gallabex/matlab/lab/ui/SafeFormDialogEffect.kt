/*
 * Disposable effect that changes a dialog window's soft input mode while it is active, and returns
 * a result that puts back the mode captured beforehand when it is disposed.
 */
package com.gallabex.matlab.lab.ui

import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class SafeFormDialogEffect(
    private val dialogWindow: Window?,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val window = dialogWindow
        // Remember the current mode so it can be restored when the effect leaves.
        val originalSoftInputMode = window?.attributes?.softInputMode
        // From API 31 (Android 12) the window is told not to adjust for the keyboard; older
        // versions resize it instead.
        dialogWindow?.setSoftInputMode(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            },
        )
        // A null window gives a null original mode, so disposal restores nothing.
        return SafeFormDialogRestoreInput(originalSoftInputMode, dialogWindow)
    }
}
