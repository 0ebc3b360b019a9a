/*
 * An IOException whose message paymentVerificationError shows to the user as is.
 */
package com.gallabex.matlab

import java.io.IOException

class PaymentVerificationException(message: String) : IOException(message)
