/*
 * Divides the right operand by the left one, so f(2, 6) gives 3.
 */
package com.gallabex.matlab.lab.engine

private object ComplexReverseDivide : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = right / left
}
