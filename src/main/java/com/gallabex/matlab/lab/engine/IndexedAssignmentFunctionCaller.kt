/*
 * The same forwarding wrapper, handed to assignIndexed so that its function calls reach
 * callFunction unchanged.
 */
package com.gallabex.matlab.lab.engine

internal class IndexedAssignmentFunctionCaller(private val interpreter: MatlabSubsetInterpreter) {
    /**
     * Delegates directly to callFunction, keeping the caller's line and column.
     */
    suspend operator fun invoke(name: String, args: List<MatlabValue>, line: Int, column: Int): MatlabValue = interpreter.callFunction(name, args, line, column)
}
