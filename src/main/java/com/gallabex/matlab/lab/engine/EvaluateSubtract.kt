/*
 * Subtracts the right double from the left, so f(5.0, 2.0) is 3.0.
 */
package com.gallabex.matlab.lab.engine

private object EvaluateSubtract : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = left - right
}
