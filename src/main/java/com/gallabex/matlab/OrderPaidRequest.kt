/*
 * Asks the gateway whether the order with this number is paid.
 */
package com.gallabex.matlab

internal suspend fun PayFragment.requestOrderPaid(orderNo: String): Boolean {
    return gateway.isOrderPaid(orderNo)
}
