/*
 * Divides right by left, exactly as ComplexReverseDivide does.
 */
package com.gallabex.matlab.lab.engine

private object ComplexReverseDivideAlt : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = right / left
}
