/*
 * Divides left by right, as EvaluateDivide does; f(6, 2) is 3.0.
 */
package com.gallabex.matlab.lab.engine

private object EvaluateDivideAlt : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = left / right
}
