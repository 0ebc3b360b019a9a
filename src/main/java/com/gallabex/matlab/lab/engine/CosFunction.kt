/*
 * Computes the cosine of an angle given in radians, as a function object.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.cos

internal object CosFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = cos(x)
}
