/*
 * Computes arctangent in degrees; for example, x = 1 gives 45.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.PI
import kotlin.math.atan

internal object AtanDegreesFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = atan(x) * 180 / PI
}
