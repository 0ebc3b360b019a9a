/*
 * Holds a function's name, input and output names, body statements and declaration statement.
 */
package com.gallabex.matlab.lab.engine

internal data class UserFunction(
    val name: String,
    val inputs: List<String>,
    val outputs: List<String>,
    val body: List<SourceStatement>,
    val declaration: SourceStatement,
)
