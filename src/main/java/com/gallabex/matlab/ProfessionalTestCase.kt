/*
 * Pairs a named test input with its expected output string.
 */
package com.gallabex.matlab

data class ProfessionalTestCase(
    val name: String,
    val input: String,
    val expected: String
)
