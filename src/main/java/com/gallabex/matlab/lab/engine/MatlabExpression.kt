/*
 * Forwards an indexed assignment target to ExpressionParser, which writes value into workspace
 * using the given position and function callback.
 */
package com.gallabex.matlab.lab.engine

internal suspend fun assignIndexed(
    target: String,
    value: MatlabValue,
    workspace: MutableMap<String, MatlabValue>,
    line: Int,
    baseColumn: Int,
    functions: suspend (String, List<MatlabValue>, Int, Int) -> MatlabValue,
) {
    ExpressionParser(target, line, baseColumn, workspace, functions).assignIndexed(value, workspace)
}
