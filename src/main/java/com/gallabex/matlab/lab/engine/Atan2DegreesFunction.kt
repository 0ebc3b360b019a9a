/*
 * Returns the four-quadrant arctangent of a over b in degrees, so (1, 1) gives 45.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.PI
import kotlin.math.atan2

internal object Atan2DegreesFunction : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = atan2(a, b) * 180 / PI
}
