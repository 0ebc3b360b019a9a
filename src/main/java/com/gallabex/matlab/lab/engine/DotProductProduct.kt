/*
 * Returns the product of its two arguments as a binary function object.
 */
package com.gallabex.matlab.lab.engine

internal object DotProductProduct : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = a * b
}
