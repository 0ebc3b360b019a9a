/*
 * Multiplies two complex numbers as a reusable binary function object.
 */
package com.gallabex.matlab.lab.engine

private object ComplexMultiply : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = left * right
}
