/*
 * Creates a new payment order through the fragment's gateway.
 */
package com.gallabex.matlab

private suspend fun PayFragment.prepareOrder(): PaymentOrder {
    return gateway.createOrder()
}
