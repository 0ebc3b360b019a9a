/*
 * Maps a comparison or element-wise logical token onto a Double function that returns 1.0 for true
 * and 0.0 for false.
 */
package com.gallabex.matlab.lab.engine

private class ComparisonOperator(
    private val operator: Token,
    private val parser: ExpressionParser
) : (Double, Double) -> Double {
    override fun invoke(left: Double, right: Double): Double = when (operator.type) {
        TokenType.LESS -> if (left < right) 1.0 else 0.0
        TokenType.LESS_EQUAL -> if (left <= right) 1.0 else 0.0
        TokenType.GREATER -> if (left > right) 1.0 else 0.0
        TokenType.GREATER_EQUAL -> if (left >= right) 1.0 else 0.0
        TokenType.EQUAL_EQUAL -> if (left == right) 1.0 else 0.0
        TokenType.NOT_EQUAL -> if (left != right) 1.0 else 0.0
        // Kotlin's infix and/or never short-circuit, so parser.truth checks both sides; for 0 & 5
        // it still checks 5.
        TokenType.ELEMENT_AND -> if (parser.truth(left, operator) and parser.truth(right, operator)) 1.0 else 0.0
        TokenType.ELEMENT_OR -> if (parser.truth(left, operator) or parser.truth(right, operator)) 1.0 else 0.0
        else -> 0.0
    }
}
