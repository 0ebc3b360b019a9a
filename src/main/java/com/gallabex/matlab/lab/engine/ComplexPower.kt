/*
 * Raises the left complex operand to the right one using ComplexNumber.power.
 */
package com.gallabex.matlab.lab.engine

private object ComplexPower : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber = left.power(right)
}
