/*
 * Holds the pay SDK's resultStatus and memo; either is empty when the SDK omitted it.
 */
package com.gallabex.matlab

data class PaymentSdkResult(
    val status: String,
    val memo: String
) {
    // "6001" is the pay SDK's result status for a user-cancelled payment.
    val cancelled: Boolean get() = status == "6001"
}
