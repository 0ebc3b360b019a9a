/*
 * Divides right by left, as EvaluateReverseDivide does; f(4.0, 2.0) is 0.5.
 */
package com.gallabex.matlab.lab.engine

private object EvaluateReverseDivideAlt : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = right / left
}
