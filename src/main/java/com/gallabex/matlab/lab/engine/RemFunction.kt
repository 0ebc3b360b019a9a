/*
 * Returns the truncated remainder, whose sign follows a, so -1 rem 3 is -1.
 */
package com.gallabex.matlab.lab.engine

internal object RemFunction : (Double, Double) -> Double {
    override fun invoke(a: Double, n: Double): Double = a % n
}
