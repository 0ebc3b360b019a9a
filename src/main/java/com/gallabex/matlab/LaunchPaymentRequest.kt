/*
 * Starts the gateway's payment flow for an order, passing the fragment's host activity.
 */
package com.gallabex.matlab

private suspend fun PayFragment.launchPaymentRequest(order: PaymentOrder): PaymentSdkResult {
    return gateway.launchPayment(
        requireActivity(),
        order.sdkOrderInfo
    )
}
