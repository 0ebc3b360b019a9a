/*
 * Compares two complex numbers by token, returning complex 1 for true and 0 for false.
 */
package com.gallabex.matlab.lab.engine

private class ComplexComparison(
    private val token: Token,
    private val parser: ExpressionParser
) : (ComplexNumber, ComplexNumber) -> ComplexNumber {
    override fun invoke(left: ComplexNumber, right: ComplexNumber): ComplexNumber {
        val result = when (token.type) {
            // Equality needs both the real and the imaginary parts to match exactly.
            TokenType.EQUAL_EQUAL -> left.real == right.real && left.imaginary == right.imaginary
            TokenType.NOT_EQUAL -> left.real != right.real || left.imaginary != right.imaginary
            TokenType.ELEMENT_AND -> parser.complexTruth(left, token) and parser.complexTruth(right, token)
            else -> parser.complexTruth(left, token) or parser.complexTruth(right, token)
        }
        return ComplexNumber(if (result) 1.0 else 0.0)
    }
}
