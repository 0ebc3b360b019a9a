/*
 * Rounds toward positive infinity; for example, -1.5 becomes -1.0.
 */
package com.gallabex.matlab.lab.engine

internal object CeilFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = kotlin.math.ceil(x)
}
