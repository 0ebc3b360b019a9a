/*
 * Divides right by left, so f(2.0, 6.0) returns 3.0.
 */
package com.gallabex.matlab.lab.engine

private object EvaluateReverseDivide : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = right / left
}
