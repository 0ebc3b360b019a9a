/*
 * Computes the sine of an angle given in radians, as a function object.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.sin

internal object SinFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = sin(x)
}
