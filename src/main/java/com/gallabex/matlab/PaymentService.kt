/*
 * Contract for the payment flow: create an order, pay with its SDK string, then confirm by
 * merchant order number.
 */
package com.gallabex.matlab

import android.app.Activity

interface PaymentService {
    suspend fun createOrder(): PaymentOrder
    suspend fun launchPayment(activity: Activity, sdkOrderInfo: String): PaymentSdkResult
    suspend fun isOrderPaid(merchantOrderNo: String): Boolean
    suspend fun restorePurchase(merchantOrderNo: String): Boolean
}
