/*
 * Divides left by right, giving the same result as ComplexDivide.
 */
package com.gallabex.matlab.lab.engine

private object ComplexDivideAlt : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = left / right
}
