/*
 * Maps input to -1, 0 or 1 by its sign, and returns NaN for NaN.
 */
package com.gallabex.matlab.lab.engine

internal object SignFunction : (Double) -> Double {
    override fun invoke(x: Double): Double {
        return when {
            x.isNaN() -> Double.NaN
            x > 0.0 -> 1.0
            x < 0.0 -> -1.0
            else -> 0.0
        }
    }
}
