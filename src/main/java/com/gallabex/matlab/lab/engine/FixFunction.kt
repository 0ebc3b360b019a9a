/*
 * Truncates toward zero, using floor for nonnegative input and ceil otherwise, so -2.7 gives -2.0.
 */
package com.gallabex.matlab.lab.engine

internal object FixFunction : (Double) -> Double {
    override fun invoke(x: Double): Double {
        return if (x >= 0.0) kotlin.math.floor(x) else kotlin.math.ceil(x)
    }
}
