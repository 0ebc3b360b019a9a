/*
 * Rounds toward negative infinity; for example, -1.5 becomes -2.0.
 */
package com.gallabex.matlab.lab.engine

internal object FloorFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = kotlin.math.floor(x)
}
