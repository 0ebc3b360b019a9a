/*
 * Exposes atan2(a, b) as a binary Double function object returning radians.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.atan2

internal object Atan2Function : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = atan2(a, b)
}
