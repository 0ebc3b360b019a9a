/*
 * Polls the gateway over several rounds to see whether any listed order is paid, unlocking on the
 * first confirmed one. If no order is confirmed, it shows the last round's error or the given
 * unpaid message. In every case, the finally block clears the in-progress flag, but only while
 * this run's generation is still the current one.
 */
package com.gallabex.matlab

import kotlinx.coroutines.delay

private suspend fun PayFragment.pollOrderPayments(
    orderNos: List<String>,
    attempts: Int,
    unpaidMessage: String,
    generation: Int
) {
    try {
        var lastError: Throwable? = null
        // If attempts is zero or less, no check runs and the unpaid message appears at once.
        // lastError is reset each round, so the final status reflects only the last round's
        // failures.
        repeat(attempts) { attempt ->
            lastError = null
            for (orderNo in orderNos) {
                val result = paymentRequest { requestOrderPaid(orderNo) }
                // Only an explicit true unlocks; false or a failed request moves on to the next
                // order number.
                if (result.getOrNull() == true) {
                    finishUnlock(UnlockSource.PURCHASE, orderNo)
                    return
                }
                result.exceptionOrNull()?.let { lastError = it }
            }
            // Waits only between rounds, so attempts = 3 gives two 5-second pauses.
            if (attempt < attempts - 1) {
                delay(5_000)
            }
        }
        statusView.text = lastError?.paymentVerificationError() ?: unpaidMessage
    } finally {
        // Only the most recent verification run resets the in-progress state.
        if (generation == verificationGeneration) {
            verificationInProgress = false
            refreshPayButton()
        }
    }
}
