/*
 * Wraps arctangent as a unary function object returning radians.
 */
package com.gallabex.matlab.lab.engine

internal object AtanFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = kotlin.math.atan(x)
}
