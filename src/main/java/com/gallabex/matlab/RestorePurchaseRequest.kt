/*
 * Asks the gateway to restore a purchase by its order number.
 */
package com.gallabex.matlab

internal suspend fun PayFragment.requestRestorePurchase(orderNo: String): Boolean {
    return gateway.restorePurchase(orderNo)
}
