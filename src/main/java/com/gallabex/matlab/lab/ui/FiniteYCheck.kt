/*
 * Accepts a double only when it is neither infinite nor NaN.
 */
package com.gallabex.matlab.lab.ui

private object FiniteYCheck : (Double) -> Boolean {
    override fun invoke(value: Double): Boolean = !value.isInfinite() && !value.isNaN()
}
