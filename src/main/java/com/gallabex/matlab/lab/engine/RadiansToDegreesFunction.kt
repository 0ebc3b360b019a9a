/*
 * Converts radians to degrees; for example, PI becomes 180.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.PI

internal object RadiansToDegreesFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = x * 180 / PI
}
