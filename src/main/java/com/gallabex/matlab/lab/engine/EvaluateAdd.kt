/*
 * Adds two doubles as a reusable binary function object.
 */
package com.gallabex.matlab.lab.engine

private object EvaluateAdd : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = left + right
}
