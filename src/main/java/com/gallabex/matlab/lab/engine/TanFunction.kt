/*
 * Computes the tangent of an angle given in radians, as a function object.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.tan

internal object TanFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = tan(x)
}
