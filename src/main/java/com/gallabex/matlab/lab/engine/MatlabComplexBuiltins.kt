/*
 * Evaluates MATLAB-style builtins when an argument is complex, and returns null when the caller's
 * real-valued builtin should run instead. `callComplexBuiltin` is the entry point. It sends
 * Fourier names to `FourierCall` and handles `complex`, `real`, `imag`, `conj`, `angle`, `isreal`
 * and `ctranspose` for every input. Every other name is handled only when some numeric argument is
 * complex, or when `sqrt` or a logarithm gets a negative first argument. Many branches split a
 * matrix into real and imaginary parts, run the real builtin on each part through
 * `callNumericBuiltin`, and rebuild the complex result. Errors are thrown as runtime exceptions
 * that carry the call's line and column.
 */
package com.gallabex.matlab.lab.engine

/**
 * These names are routed to `FourierCall` before any complexity check, so real input to them is
 * also evaluated here.
 */
private val fourierBuiltinNames = setOf("fft", "ifft", "fftshift", "ifftshift")

/**
 * Returns `Nothing`, so calls can end an elvis chain or an `if` branch. The second message is
 * prefixed with the builtin name.
 */
private fun failComplex(name: String, line: Int, column: Int, message: String): Nothing =
    throw MatlabExecutionException.runtime(message, "$name: $message", line, column)

private fun checkComplexArity(
    args: List<MatlabValue>,
    name: String,
    line: Int,
    column: Int,
    min: Int,
    max: Int = min,
) {
    // The range is inclusive, and `max` defaults to `min` to require an exact count. For example,
    // min 1 and max 2 gives the message text "1 至 2".
    if (args.size !in min..max) {
        val expected = if (min == max) min.toString() else "$min 至 $max"
        failComplex(name, line, column, "$name 需要 $expected 个参数")
    }
}

/**
 * An index past the end of `args` yields the missing-argument error. A present argument must pass
 * `requireNumeric`.
 */
private fun complexNumericArg(
    args: List<MatlabValue>,
    line: Int,
    column: Int,
    name: String,
    index: Int,
): NumericMatrix = args.getOrNull(index)?.requireNumeric(line, column, name)
    ?: failComplex(name, line, column, "$name 缺少参数")

/**
 * The cast assumes the real builtin returns a numeric value for these names.
 */
private fun realCallComplex(
    name: String,
    line: Int,
    column: Int,
    args: List<MatlabValue>,
): NumericMatrix = (callNumericBuiltin(name, args, line, column) as MatlabValue.Numeric).matrix

/**
 * Builds a real matrix of the same shape by applying `selector` to each element as a complex
 * number, dropping any imaginary part. `abs`, `angle` and the magnitude-based branches use it.
 */
private fun realResultComplex(
    matrix: NumericMatrix,
    selector: (ComplexNumber) -> Double,
): NumericMatrix = NumericMatrix(
    matrix.rows,
    matrix.columns,
    DoubleArray(matrix.data.size) { selector(matrix.complexAt(it)) },
)

/**
 * Used by `conv`. It passes two real part-matrices plus any trailing arguments, such as a shape
 * option, to the real builtin.
 */
private fun partComplex(
    args: List<MatlabValue>,
    name: String,
    line: Int,
    column: Int,
    real: NumericMatrix,
    imaginary: NumericMatrix,
): NumericMatrix = realCallComplex(
    name,
    line,
    column,
    listOf(MatlabValue.Numeric(real), MatlabValue.Numeric(imaginary)) + args.drop(2),
)

// 返回 null 表示该调用不需要复数处理，交由实数内建函数计算。
internal fun callComplexBuiltin(
    name: String,
    args: List<MatlabValue>,
    line: Int,
    column: Int,
): NumericMatrix? {
    // `first` is read only by the negative-domain test below.
    val first = (args.firstOrNull() as? MatlabValue.Numeric)?.matrix
    if (name in fourierBuiltinNames) return FourierCall(name, args, line, column).evaluate()
    if (name == "complex") {
        checkComplexArity(args, name, line, column, 1, 2)
        val real = complexNumericArg(args, line, column, name, 0).requireReal(line, column, name)
        return if (args.size == 1) {
            // A single argument gets an all-zero imaginary array of equal length attached, with
            // the logical flag cleared.
            real.copy(isLogical = false, imaginary = DoubleArray(real.data.size))
        } else {
            // With two arguments, the real values of the first and second inputs become the real
            // and imaginary parts of each element.
            complexElementwise(
                real,
                complexNumericArg(args, line, column, name, 1).requireReal(line, column, name),
            ) { left, right -> ComplexNumber(left.real, right.real) }
        }
    }
    if (name in setOf("real", "imag", "conj", "angle", "isreal", "ctranspose")) {
        checkComplexArity(args, name, line, column, 1)
        val value = complexNumericArg(args, line, column, name, 0)
        return when (name) {
            "real" -> value.realPart()
            "imag" -> value.imaginaryPart()
            "conj" -> if (value.isComplex) complexMap(value) { it.conjugate() } else value
            "angle" -> realResultComplex(value) { it.phase() }
            "isreal" -> NumericMatrix.scalar(if (value.isComplex) 0.0 else 1.0, isLogical = true)
            else -> transpose(if (value.isComplex) complexMap(value) { it.conjugate() } else value)
        }
    }
    val complex = args.any { (it as? MatlabValue.Numeric)?.matrix?.isComplex == true }
    // 负数的平方根和对数结果为复数
    val domainComplex = name in setOf("sqrt", "log", "ln", "log10") &&
        first?.data?.any { it < 0.0 } == true
    // Returning null makes the caller fall back to the real builtin.
    if (!complex && !domainComplex) return null
    if (name in setOf("sin", "cos", "tan", "exp", "sqrt", "log", "ln", "log10", "abs", "sign")) {
        checkComplexArity(args, name, line, column, 1)
        val value = complexNumericArg(args, line, column, name, 0)
        if (name == "abs") return realResultComplex(value) { it.magnitude() }
        // The sin and cos cases use sin(a+bi) = sin a·cosh b + i·cos a·sinh b and cos(a+bi) = cos
        // a·cosh b − i·sin a·sinh b. `tan` is their quotient, `log10` is ln z divided by ln 10,
        // and `sign` is z/|z| with 0 kept as 0.
        return complexMap(value) { z ->
            when (name) {
                "sin" -> ComplexNumber(
                    Math.sin(z.real) * Math.cosh(z.imaginary),
                    Math.cos(z.real) * Math.sinh(z.imaginary),
                )
                "cos" -> ComplexNumber(
                    Math.cos(z.real) * Math.cosh(z.imaginary),
                    -Math.sin(z.real) * Math.sinh(z.imaginary),
                )
                "tan" -> ComplexNumber(
                    Math.sin(z.real) * Math.cosh(z.imaginary),
                    Math.cos(z.real) * Math.sinh(z.imaginary),
                ).div(
                    ComplexNumber(
                        Math.cos(z.real) * Math.cosh(z.imaginary),
                        -Math.sin(z.real) * Math.sinh(z.imaginary),
                    ),
                )
                "exp" -> z.exponential()
                "sqrt" -> z.squareRoot()
                "log", "ln" -> z.logarithm()
                "log10" -> z.logarithm().div(ComplexNumber(Math.log(10.0)))
                else -> if (z.magnitude() == 0.0) ComplexNumber(0.0) else z.div(ComplexNumber(z.magnitude()))
            }
        }
    }
    if (name == "inv") {
        checkComplexArity(args, name, line, column, 1)
        return inverse(complexNumericArg(args, line, column, name, 0), line, column)
    }
    if (name in setOf(
            "reshape", "transpose", "sum", "mean", "cumsum", "diff",
            "diag", "trace", "floor", "ceil", "fix", "round",
        )
    ) {
        // The real and imaginary parts are computed separately. This matches these operations
        // because they are linear or act on each part alone, as floor or round do. Extra numeric
        // options must be real.
        val value = complexNumericArg(args, line, column, name, 0)
        args.drop(1).filterIsInstance<MatlabValue.Numeric>().forEach {
            it.matrix.requireReal(line, column, name)
        }
        val real = realCallComplex(
            name,
            line,
            column,
            listOf(MatlabValue.Numeric(value.realPart())) + args.drop(1),
        )
        val imaginary = realCallComplex(
            name,
            line,
            column,
            listOf(MatlabValue.Numeric(value.imaginaryPart())) + args.drop(1),
        )
        // The shape comes from the real-part result, and the imaginary data comes from the second
        // call, so both calls must produce the same size.
        return real.copy(isLogical = false, imaginary = imaginary.data)
    }
    if (name in setOf("size", "length", "numel")) {
        val value = complexNumericArg(args, line, column, name, 0)
        args.drop(1).filterIsInstance<MatlabValue.Numeric>().forEach {
            it.matrix.requireReal(line, column, name)
        }
        // Shape queries depend only on dimensions, so the real part stands in for the whole
        // matrix.
        return realCallComplex(
            name,
            line,
            column,
            listOf(MatlabValue.Numeric(value.realPart())) + args.drop(1),
        )
    }
    if (name in setOf("find", "nnz", "any", "all", "norm")) {
        val value = complexNumericArg(args, line, column, name, 0)
        args.drop(1).filterIsInstance<MatlabValue.Numeric>().forEach {
            it.matrix.requireReal(line, column, name)
        }
        if (name == "any" || name == "all") {
            // A NaN in either part rejects `any` or `all`. The lazy message calls `failComplex`,
            // so the runtime exception is thrown instead of `IllegalArgumentException`.
            require(value.data.indices.none {
                value.data[it].isNaN() || value.imaginaryAt(it).isNaN()
            }) { failComplex(name, line, column, "NaN 不能转换为逻辑值") }
        }
        // Each element is replaced by its magnitude, so it counts as nonzero exactly when its
        // complex value is nonzero.
        return realCallComplex(
            name,
            line,
            column,
            listOf(MatlabValue.Numeric(realResultComplex(value) { it.magnitude() })) + args.drop(1),
        )
    }
    if (name == "prod" || name == "cumprod") {
        checkComplexArity(args, name, line, column, 1, 2)
        val value = complexNumericArg(args, line, column, name, 0)
        val dim = if (args.size == 1) {
            // With no dimension, a row vector multiplies along dimension 2 and anything else along
            // dimension 1. For example, a 1x3 input gives dim 2.
            if (value.rows == 1) 2 else 1
        } else {
            val dimension = complexNumericArg(args, line, column, name, 1).requireReal(line, column, name)
            if (!(dimension.isScalar && dimension.scalar() in listOf(1.0, 2.0))) {
                failComplex(name, line, column, "$name 的维度必须为 1 或 2")
            }
            dimension.scalar().toInt()
        }
        // `outer` is the number of factors in each product, and `inner` is how many independent
        // products there are.
        val outer = if (dim == 1) value.rows else value.columns
        val inner = if (dim == 1) value.columns else value.rows
        // `prod` collapses the chosen dimension to 1 (1×columns for dim 1, rows×1 for dim 2),
        // while `cumprod` keeps the input shape.
        val rows = if (name == "cumprod" || dim == 2) value.rows else 1
        val columns = if (name == "cumprod" || dim == 1) value.columns else 1
        val real = DoubleArray(rows * columns)
        val imaginary = DoubleArray(real.size)
        repeat(inner) { fixed ->
            var product = ComplexNumber(1.0)
            repeat(outer) { position ->
                val index = if (dim == 1) position * value.columns + fixed else fixed * value.columns + position
                product *= value.complexAt(index)
                if (name == "cumprod") {
                    real[index] = product.real
                    imaginary[index] = product.imaginary
                }
            }
            if (name == "prod") {
                // Each product lands at index `fixed`, which is its position in either collapsed
                // shape.
                real[fixed] = product.real
                imaginary[fixed] = product.imaginary
            }
        }
        return NumericMatrix(rows, columns, real, imaginary = imaginary)
    }
    if (name == "dot") {
        checkComplexArity(args, name, line, column, 2, 3)
        val left = complexNumericArg(args, line, column, name, 0)
        val right = complexNumericArg(args, line, column, name, 1)
        // Vectors of either orientation are reshaped into columns, so `sum` runs down them. This
        // applies only when no dimension argument is given.
        val product = if (left.isVector && right.isVector && args.size == 2) {
            if (left.data.size != right.data.size) {
                failComplex(name, line, column, "dot 的向量长度必须一致")
            }
            complexElementwise(
                left.copy(rows = left.data.size, columns = 1),
                right.copy(rows = right.data.size, columns = 1),
            ) { l, r -> l.conjugate() * r }
        } else {
            if (left.rows != right.rows || left.columns != right.columns) {
                failComplex(name, line, column, "dot 的矩阵尺寸必须一致")
            }
            // The left operand is conjugated, so dot(x,x) gives the sum of |x|².
            complexElementwise(left, right) { l, r -> l.conjugate() * r }
        }
        // `sum` receives the optional dimension argument unchanged.
        return (callNumericBuiltin("sum", listOf(MatlabValue.Numeric(product)) + args.drop(2), line, column)
            as MatlabValue.Numeric).matrix
    }
    if (name == "conv") {
        checkComplexArity(args, name, line, column, 2, 3)
        val first = complexNumericArg(args, line, column, name, 0)
        val second = complexNumericArg(args, line, column, name, 1)
        args.drop(2).filterIsInstance<MatlabValue.Numeric>().forEach {
            it.matrix.requireReal(line, column, name)
        }
        // Convolution is bilinear: (a+bi)∗(c+di) = (a∗c − b∗d) + i(a∗d + b∗c), which takes four
        // real `conv` calls.
        val realReal = partComplex(args, name, line, column, first.realPart(), second.realPart())
        val imaginaryImaginary = partComplex(args, name, line, column, first.imaginaryPart(), second.imaginaryPart())
        val realImaginary = partComplex(args, name, line, column, first.realPart(), second.imaginaryPart())
        val imaginaryReal = partComplex(args, name, line, column, first.imaginaryPart(), second.realPart())
        return realReal.copy(
            data = DoubleArray(realReal.data.size) { realReal.data[it] - imaginaryImaginary.data[it] },
            imaginary = DoubleArray(realReal.data.size) { realImaginary.data[it] + imaginaryReal.data[it] },
        )
    }
    if (name == "polyval") {
        checkComplexArity(args, name, line, column, 2)
        val coefficients = complexNumericArg(args, line, column, name, 0)
        val x = complexNumericArg(args, line, column, name, 1)
        // An empty coefficient list is allowed; the fold's zero start then gives 0 at every point.
        if (!coefficients.isVector && !coefficients.data.isEmpty()) {
            failComplex(name, line, column, "polyval 的系数必须是向量")
        }
        // The work estimate counts four operations per coefficient per point.
        checkNumericWork(coefficients.data.size.toLong() * x.data.size * 4, line, column)
        // Horner's scheme starts from the first coefficient as the highest power. For example, [1
        // 2] at 3 gives (0·3+1)·3+2 = 5.
        return complexMap(x) { point ->
            coefficients.data.indices.fold(ComplexNumber(0.0)) { result, index ->
                result * point + coefficients.complexAt(index)
            }
        }
    }
    // Names not matched above fall through to the real builtin.
    return null
}
