/*
 * Subtracts the right complex operand from the left one.
 */
package com.gallabex.matlab.lab.engine

private object ComplexSubtract : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = left - right
}
