package com.gallabex.matlab.lab.engine

/**
 * Chooses max or min of a pair; omit is the omit-NaN flag.
 */
internal class ExtremaChooser(
    private val omit: Boolean,
    private val call: NumericCall,
) : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = extremaChoose(omit, call, a, b)
}
