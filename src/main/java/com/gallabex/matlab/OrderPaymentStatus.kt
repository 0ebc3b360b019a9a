/*
 * Result of an order payment check. INVALID_RESPONSE marks a reply that could not be read.
 */
package com.gallabex.matlab

enum class OrderPaymentStatus {
    PAID,
    UNPAID,
    INVALID_RESPONSE
}
