/*
 * Raises e to the given power as a unary function object.
 */
package com.gallabex.matlab.lab.engine

internal object ExpFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = kotlin.math.exp(x)
}
