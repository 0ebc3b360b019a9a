/*
 * Returned by createOrder. sdkOrderInfo feeds launchPayment, and merchantOrderNo feeds the status
 * checks.
 */
package com.gallabex.matlab

data class PaymentOrder(
    val merchantOrderNo: String,
    val price: String,
    val currency: String,
    val sdkOrderInfo: String
)
