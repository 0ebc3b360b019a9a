/*
 * Wraps absolute value as a unary Double function object for reuse.
 */
package com.gallabex.matlab.lab.engine

internal object AbsFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = kotlin.math.abs(x)
}
