/*
 * Represents the kinds of value the engine works with: empty, text, a numeric matrix, or a
 * suspendable function of a value list with a declared arity.
 */
package com.gallabex.matlab.lab.engine

internal sealed class MatlabValue {
    object Empty : MatlabValue()
    data class Text(val text: String) : MatlabValue()
    data class Numeric(val matrix: NumericMatrix) : MatlabValue()
    data class Function(
        val arity: Int,
        val invoke: suspend (List<MatlabValue>) -> MatlabValue,
    ) : MatlabValue()

    /**
     * Unwraps a numeric matrix; any other case, including Empty, throws a runtime error naming the
     * operation at the given line and column.
     */
    fun requireNumeric(line: Int, column: Int, operation: String): NumericMatrix {
        return (this as? Numeric)?.matrix
            ?: throw MatlabExecutionException.runtime(
                friendly = "“$operation”只支持数值参数",
                raw = "Expected numeric value for $operation",
                line = line,
                column = column,
            )
    }
}
