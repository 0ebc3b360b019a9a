/*
 * Wraps an interpreter so ExpressionParser can receive callFunction as a method reference with
 * unchanged arguments.
 */
package com.gallabex.matlab.lab.engine

internal class ExpressionFunctionCaller(private val interpreter: MatlabSubsetInterpreter) {
    /**
     * Passes the name, arguments and source position to callFunction unchanged.
     */
    suspend operator fun invoke(name: String, args: List<MatlabValue>, line: Int, column: Int): MatlabValue = interpreter.callFunction(name, args, line, column)
}
