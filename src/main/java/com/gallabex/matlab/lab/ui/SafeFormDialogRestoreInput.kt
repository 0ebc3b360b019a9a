/*
 * Disposal result that puts back the soft input mode captured before the dialog effect changed it.
 */
package com.gallabex.matlab.lab.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class SafeFormDialogRestoreInput(
    private val originalSoftInputMode: Int?,
    private val dialogWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped when no mode was captured.
        originalSoftInputMode?.let { softInputMode ->
            dialogWindow?.setSoftInputMode(softInputMode)
        }
    }
}
