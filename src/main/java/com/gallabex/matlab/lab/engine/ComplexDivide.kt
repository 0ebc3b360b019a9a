/*
 * Divides the left complex operand by the right one, as a function.
 */
package com.gallabex.matlab.lab.engine

private object ComplexDivide : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = left / right
}
