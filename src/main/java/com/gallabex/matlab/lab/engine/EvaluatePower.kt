/*
 * Raises left to the power right with pow; f(-8.0, 0.5) yields NaN.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.pow

private object EvaluatePower : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = left.pow(right)
}
