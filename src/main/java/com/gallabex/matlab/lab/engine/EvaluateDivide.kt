/*
 * Divides left by right; IEEE rules give Infinity or NaN on zero.
 */
package com.gallabex.matlab.lab.engine

private object EvaluateDivide : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = left / right
}
