/*
 * Converts degrees to radians; for example, 180 becomes PI.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.PI

internal object DegreesToRadiansFunction : (Double) -> Double {
    override fun invoke(x: Double): Double = x * PI / 180
}
