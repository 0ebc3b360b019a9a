package com.gallabex.matlab.lab.engine

/**
 * Data class equality compares all four fields, including leadingWhitespace, not only type and
 * lexeme.
 */
data class Token(
    val type: TokenType,
    val lexeme: String,
    val offset: Int,
    // True when whitespace preceded the token.
    val leadingWhitespace: Boolean = false,
)
