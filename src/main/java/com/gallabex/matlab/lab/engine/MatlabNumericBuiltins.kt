/*
 * Resolves numeric builtin calls by case-insensitive name: complex-capable builtins are tried
 * first, then names from a fixed set go to NumericCall once every Numeric argument is checked
 * real; null means the name isn't handled here.
 */
package com.gallabex.matlab.lab.engine

import java.util.Locale

/**
 * Only these lowercased names reach NumericCall; any other name yields null unless a complex
 * builtin handles it.
 */
private val numericBuiltinNames = setOf(
    "sin", "cos", "tan", "asin", "acos", "atan", "atan2", "sqrt", "abs", "exp", "log", "ln", "log10",
    "floor", "ceil", "round", "fix", "sign", "sind", "cosd", "tand", "asind", "acosd", "atand", "atan2d",
    "deg2rad", "rad2deg", "mod", "rem", "zeros", "ones", "rand", "randn", "eye", "linspace", "logspace",
    "size", "length", "numel", "reshape", "transpose", "det", "inv", "sum", "mean", "prod", "median",
    "std", "var", "min", "max", "cumsum", "cumprod", "diff", "sort", "find", "any", "all", "nnz",
    "diag", "trace", "dot", "cross", "norm", "polyfit", "polyval", "conv", "trapz", "interp1"
)

internal fun callNumericBuiltin(name: String, args: List<MatlabValue>, line: Int, column: Int): MatlabValue? {
    // Locale.ROOT keeps case folding independent of the default locale, so SIN matches sin.
    val function = name.lowercase(Locale.ROOT)
    // Builtins that accept complex input are tried first; the rest require real operands.
    callComplexBuiltin(function, args, line, column)?.let { return MatlabValue.Numeric(it) }
    if (function !in numericBuiltinNames) return null
    // Non-numeric arguments pass through unchecked.
    args.filterIsInstance<MatlabValue.Numeric>().forEach { it.matrix.requireReal(line, column, name) }
    return MatlabValue.Numeric(NumericCall(function, args, line, column).evaluate())
}

internal fun callNumericBuiltinOutputs(name: String, args: List<MatlabValue>, line: Int, column: Int, count: Int): List<MatlabValue>? {
    val function = name.lowercase(Locale.ROOT)
    // One requested output reuses callNumericBuiltin, so complex builtins are reachable from here
    // only in that case.
    if (count == 1) return callNumericBuiltin(name, args, line, column)?.let { listOf(it) }
    if (function !in numericBuiltinNames) return null
    args.filterIsInstance<MatlabValue.Numeric>().forEach { it.matrix.requireReal(line, column, name) }
    val call = NumericCall(function, args, line, column)
    if (count == 1) return listOf(MatlabValue.Numeric(call.evaluate()))
    // Two outputs are supported only for min, max and sort; any other count fails.
    if (count != 2 || function !in setOf("min", "max", "sort")) call.fail("$name 不支持请求的返回值数量")
    val pair = if (function == "sort") call.sorted() else call.extrema(true)
    return listOf(MatlabValue.Numeric(pair.first), MatlabValue.Numeric(pair.second))
}
