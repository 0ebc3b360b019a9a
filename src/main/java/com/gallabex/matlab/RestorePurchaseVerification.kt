/*
 * Checks one restore request for a merchant order number and updates the restore dialog. A
 * confirmation unlocks; any other outcome shows an error on the input and re-enables it so the
 * user can retry. Only the newest verification run clears the in-progress state.
 */
package com.gallabex.matlab

import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

private suspend fun PayFragment.requestRestorePurchase(
    orderNo: String,
    inputLayout: TextInputLayout,
    editText: TextInputEditText,
    confirmButton: Button,
    generation: Int
) {
    try {
        // With one argument, this call resolves to the internal overload in
        // RestorePurchaseRequest.kt, not this function, so it does not recurse.
        val result = paymentRequest { requestRestorePurchase(orderNo) }
        if (result.getOrNull() == true) {
            finishUnlock(UnlockSource.RESTORE, orderNo)
            return
        }
        // Clears the helper text so that only the error message shows under the field.
        inputLayout.helperText = null
        // The fallback text is used when the gateway answered false without an error.
        val message = result.exceptionOrNull()?.paymentVerificationError()
            ?: "服务器暂未确认该订单到账，请核对商户订单号；刚付款可稍后重试"
        inputLayout.error = message
        // Input and confirm button are re-enabled so a corrected order number can be submitted.
        editText.isEnabled = true
        statusView.text = message
        confirmButton.isEnabled = true
    } finally {
        // Only the most recent verification run resets the in-progress state.
        if (generation == verificationGeneration) {
            verificationInProgress = false
            refreshPayButton()
        }
    }
}
