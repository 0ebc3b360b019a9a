package com.gallabex.matlab.lab.engine

import kotlin.jvm.internal.Ref

/**
 * Holds omit by reference, so changes to its element apply to later calls.
 */
internal class ExtremaChooser(
    private val omit: Ref.BooleanRef,
    private val nc: NumericCall,
) : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = extremaChoose(omit, nc, a, b)
}
