/*
 * Wraps complex conjugation as a reusable single-argument function object.
 */
package com.gallabex.matlab.lab.engine

private object ComplexConjugate : (ComplexNumber) -> ComplexNumber {
    override fun invoke(z: ComplexNumber): ComplexNumber = z.conjugate()
}
