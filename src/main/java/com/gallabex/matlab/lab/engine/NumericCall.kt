/*
 * Evaluates one named MATLAB-style numeric builtin over arguments that have already been
 * evaluated, and returns a NumericMatrix. A caller builds a NumericCall with the name, the
 * arguments and the source position, then calls evaluate, which branches on the name to a private
 * helper; extrema and sorted are also public and return a value matrix paired with an index
 * matrix. Every helper checks its input through the shared arity, numeric, scalar and integer
 * guards, and these report errors through fail with the call's name, line and column. The count
 * guard caps result sizes with a resource error. Dimension arguments are limited to 1 or 2, and
 * most reductions work on slices: per column for dimension 1, per row for dimension 2.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.truncate
import kotlin.random.Random

/**
 * Holds one call's name, arguments and source position; name picks the branch in evaluate and is
 * also read by extremaChoose.
 */
internal class NumericCall(
    val name: String,
    val args: List<MatlabValue>,
    val line: Int,
    val column: Int,
) {
    /**
     * Returns Nothing, so callers can use it inside expressions such as "?: fail(...)" and
     * when-branches; the friendly text is prefixed with the function name.
     */
    fun fail(message: String): Nothing {
        throw MatlabExecutionException.runtime(
            raw = message,
            friendly = "$name: $message",
            line = line,
            column = column,
        )
    }

    /**
     * max defaults to min, so arity(1) demands exactly one argument, while arity(1, 3) accepts
     * one, two or three.
     */
    private fun arity(min: Int, max: Int = min) {
        if (args.size !in min..max) {
            fail(
                "$name 需要 ${
                    if (min == max) {
                        "$min"
                    } else {
                        "$min 至 $max"
                    }
                } 个参数",
            )
        }
    }

    /**
     * A missing index fails here rather than yielding null; converting a non-numeric value is left
     * to requireNumeric, which gets the call's position and name.
     */
    private fun numeric(index: Int): NumericMatrix =
        args.getOrNull(index)
            ?.requireNumeric(line, column, name)
            ?: fail("$name 缺少参数")

    private fun scalar(index: Int): Double =
        scalarValue(numeric(index))

    /**
     * data[0] is read only after the isScalar check, so a 1x1 matrix yields its single element.
     */
    private fun scalarValue(value: NumericMatrix): Double {
        if (!value.isScalar) {
            fail("$name 的此参数必须是数值标量")
        }
        return value.data[0]
    }

    /**
     * Accepts only finite whole numbers inside min..max: 3.0 returns 3, while 2.5, NaN or -1 fail
     * under the default range. That default of 0..Int.MAX_VALUE lets sizes and counts be zero but
     * never negative.
     */
    private fun integer(value: Double, min: Int = 0, max: Int = Int.MAX_VALUE): Int {
        if (!value.isFinite() || value != floor(value) || value < min || value > max) {
            fail("$name 的此参数必须是 $min 至 $max 之间的整数")
        }
        return value.toInt()
    }

    /**
     * A dimension argument must be the numeric scalar 1 or 2, so every dimension-aware function
     * here stays two-dimensional.
     */
    private fun dimension(value: MatlabValue): Int =
        integer(scalarValue(value.requireNumeric(line, column, name)), min = 1, max = 2)

    /**
     * A 1x5 row gives 2, while a 5x1 column, a 3x4 matrix or a 1x1 scalar gives 1, so row vectors
     * reduce along their length.
     */
    private fun defaultDim(value: NumericMatrix): Int =
        if (value.rows == 1) 2 else 1

    private fun dim(target: NumericMatrix, index: Int): Int =
        args.getOrNull(index)?.let(::dimension) ?: defaultDim(target)

    /**
     * Lowercased so option words match regardless of case; a missing or non-text argument fails.
     */
    private fun text(index: Int): String =
        (args.getOrNull(index) as? MatlabValue.Text)?.text?.lowercase()
            ?: fail("$name 的此参数必须是文本选项")

    private fun finite(value: NumericMatrix) {
        if (value.data.any { !it.isFinite() }) {
            fail("$name 的此用法目前要求有限实数输入")
        }
    }

    /**
     * Accepts a row, a column or any empty matrix and returns its elements in column-major order;
     * a 2x3 matrix fails.
     */
    private fun vector(value: NumericMatrix): DoubleArray {
        if (value.rows != 1 && value.columns != 1 && value.data.isNotEmpty()) {
            fail("$name 的此参数必须是向量")
        }
        return value.columnMajorValues()
    }

    /**
     * Multiplies in Long so that a request like 100000 x 100000 cannot wrap around Int before the
     * one-million element limit is checked.
     */
    private fun count(rows: Int, columns: Int): Int {
        val count = rows.toLong() * columns.toLong()
        if (count > 1_000_000L || rows > 1_000_000 || columns > 1_000_000) {
            throw MatlabExecutionException.resource(
                "$name 的结果超过安全规模限制",
                "Matrix element limit exceeded",
                line,
                column,
            )
        }
        return count.toInt()
    }

    /**
     * Maps each element through operation without changing the row and column counts or the
     * element order.
     */
    private fun unary(operation: (Double) -> Double): NumericMatrix {
        arity(1)
        val value = numeric(0)
        return NumericMatrix(value.rows, value.columns, value.data.map(operation).toDoubleArray())
    }

    /**
     * Shapes must match unless one side is a scalar; the actual pairing of elements is left to
     * elementwise.
     */
    private fun binary(operation: (Double, Double) -> Double): NumericMatrix {
        arity(2)
        val a = numeric(0)
        val b = numeric(1)
        if (!a.isScalar && !b.isScalar && (a.rows != b.rows || a.columns != b.columns)) {
            fail("$name 的输入必须同形或其中一个为标量")
        }
        return elementwise(a, b, operation)
    }

    /**
     * NaN is always passed on to the operation, so sqrt(NaN) gives NaN. A value outside the real
     * domain fails instead of producing a complex result, so sqrt(-4) is rejected.
     */
    private fun realDomain(value: Double, valid: Boolean, operation: (Double) -> Double): Double =
        if (value.isNaN() || valid) {
            operation(value)
        } else {
            fail("$name 的复数结果暂不支持")
        }

    /**
     * Names that are not listed fail. Some names share one helper (sum through var use reduced,
     * cumsum and cumprod use cumulative), and that helper branches on name again.
     */
    fun evaluate(): NumericMatrix =
        when (name) {
            "length" -> {
                arity(1)
                val value = numeric(0)
                // An empty matrix gives 0 even when one side is nonzero, so 0x3 gives 0; otherwise
                // the larger side is used, so 2x5 gives 5.
                NumericMatrix.scalar(if (value.data.isEmpty()) 0.0 else maxOf(value.rows, value.columns).toDouble())
            }
            "abs" -> unary(::abs)
            "sqrt" -> unary { value -> realDomain(value, value >= 0.0, ::sqrt) }
            "exp" -> unary(::exp)
            "log", "ln" -> unary { value -> realDomain(value, value >= 0.0, ::ln) }
            "log10" -> unary { value -> realDomain(value, value >= 0.0, ::log10) }
            "floor" -> unary(::floor)
            "ceil" -> unary(::ceil)
            "fix" -> unary(::truncate)
            "sign" -> unary { value -> if (value.isNaN()) value else sign(value) }
            "round" -> rounded()
            "sin" -> unary(::sin)
            "cos" -> unary(::cos)
            "tan" -> unary(::tan)
            "sind" -> unary { value -> sinDegrees(value) }
            "cosd" -> unary { value -> sinDegrees(value + 90.0) }
            "tand" -> unary { value -> sinDegrees(value) / sinDegrees(value + 90.0) }
            "asin" -> unary { value -> realDomain(value, abs(value) <= 1.0, ::asin) }
            "acos" -> unary { value -> realDomain(value, abs(value) <= 1.0, ::acos) }
            "atan"  -> unary(::atan)
            "asind" -> unary { value -> realDomain(value, abs(value) <= 1.0, ::asin) * 180 / PI }
            "acosd" -> unary { value -> realDomain(value, abs(value) <= 1.0, ::acos) * 180 / PI }
            "atand" -> unary { value -> atan(value) * 180 / PI }
            "atan2" -> binary { y, x -> atan2(y, x) }
            "atan2d" -> binary { y, x -> atan2(y, x) * 180 / PI }
            "sum" -> reduced()
            "prod" -> reduced()
            "mean" -> reduced()
            "all" -> reduced()
            "any" -> reduced()
            "median" -> reduced()
            "std" -> reduced()
            "var" -> reduced()
            "min" -> extrema(multiple = false).first
            "max" -> extrema(multiple = false).first
            "sort" -> sorted().first
            "find" -> found()
            "diff" -> difference()
            "mod" -> binary { a, b ->
                if (b == 0.0) {
                    // A zero divisor returns the dividend unchanged, so mod(5, 0) is 5.
                    a
                } else {
                    // Floor division makes the result take the divisor's sign: mod(-7, 3) = -7 -
                    // 3*floor(-2.33) = -7 + 9 = 2.
                    val r = a - b * floor(a / b)
                    // Infinite operands can make r non-finite (Inf - Inf, or Inf * 0), and any
                    // such r is reported as NaN.
                    if (!r.isFinite()) Double.NaN else r
                }
            }
            "rem" -> binary { a, b ->
                if (b == 0.0) {
                    // As with mod, a zero divisor returns the dividend.
                    a
                } else {
                    // The quotient is truncated toward zero, so the result takes the dividend's
                    // sign: rem(-7, 3) = -7 - 3*(-2) = -1.
                    val r = a - b * (a / b).let { q -> if (q >= 0) floor(q) else ceil(q) }
                    if (!r.isFinite()) Double.NaN else r
                }
            }
            "deg2rad" -> unary { it * PI / 180.0 }
            "rad2deg" -> unary { it * 180.0 / PI }
            "cross" -> crossProduct()
            "dot" -> dotProduct()
            "norm" -> norm()
            "det" -> {
                arity(1)
                // det and inv hand the matrix to shared helpers and pass the call position so
                // those helpers can report errors there.
                NumericMatrix.scalar(determinant(numeric(0), line, column))
            }
            "inv" -> {
                arity(1)
                inverse(numeric(0), line, column)
            }
            "trace" -> {
                arity(1)
                val value = numeric(0)
                // Sums the main diagonal up to the shorter side, so non-square input is accepted;
                // for a 2x3 matrix it adds [0,0] and [1,1].
                NumericMatrix.scalar(
                    (0 until minOf(value.rows, value.columns)).fold(0.0) { sum, index ->
                        sum + value[index, index]
                    },
                )
            }
            "transpose" -> {
                arity(1)
                transpose(numeric(0))
            }
            "reshape" -> reshaped()
            "trapz" -> trapezoid()
            "cumsum" -> cumulative()
            "cumprod" -> cumulative()
            "polyfit" -> polyfit()
            "polyval" -> polyval()
            "interp1" -> interpolate()
            "conv" -> convolution()
            "linspace", "logspace" -> spaced()
            "diag" -> diagonal()
            "numel" -> {
                arity(1)
                NumericMatrix.scalar(numeric(0).data.size.toDouble())
            }
            "nnz" -> {
                arity(1)
                // NaN counts as nonzero, because NaN != 0.0 is true.
                NumericMatrix.scalar(numeric(0).data.count { it != 0.0 }.toDouble())
            }
            "eye", "ones", "zeros", "rand", "randn" -> constructed()
            "size" -> size()
            else -> fail("未知数值函数")
        }

    // Exact results at multiples of 90 degrees avoid rounding noise from sin().
    private fun sinDegrees(value: Double): Double =
        when (val degrees = value % 360.0) {
            // Kotlin's % keeps the dividend's sign, so degrees lies in (-360, 360) and both signed
            // forms of each right angle are listed; 450 reduces to 90 and gives 1.0, and -450
            // reduces to -90 and gives -1.0.
            0.0, 180.0, -180.0 -> 0.0
            // cosd and tand reach this function through a +90 shift, so cosd(90) uses
            // sinDegrees(180) and gives exactly 0, and tand(90) computes 1.0 / 0.0 = Infinity.
            90.0, -270.0 -> 1.0
            -90.0, 270.0 -> -1.0
            else -> sin(degrees * PI / 180.0)
        }

    private fun rounded(): NumericMatrix {
        arity(1, 2)
        val value = numeric(0)
        // Digits are limited to ±308, and negative digits round to tens, hundreds and so on.
        val digits = if (args.size == 2) integer(scalar(1), -308, 308) else 0
        // For round(3.14159, 2) the scale is 100: 314.159 rounds to 314, which divided by 100
        // gives 3.14.
        val scale = 10.0.pow(kotlin.math.abs(digits))
        // Rounds half away from zero; magnitudes of 2^52 and above are already integral.
        fun roundHalfAway(number: Double): Double =
            if (!number.isFinite() || kotlin.math.abs(number) >= 4_503_599_627_370_496.0) {
                number
            } else {
                // Halves move away from zero: 2.5 becomes 3 and -2.5 becomes ceil(-3.0) = -3.
                if (number >= 0.0) floor(number + 0.5) else ceil(number - 0.5)
            }
        return NumericMatrix(
            value.rows,
            value.columns,
            value.data.map { number ->
                if (digits >= 0) {
                    val scaled = number * scale
                    // When scaling overflows a finite number, the number is returned unchanged;
                    // for round(1e300, 10), 1e310 is Infinity, so 1e300 is kept.
                    if (scaled.isFinite() || !number.isFinite()) {
                        roundHalfAway(scaled) / scale
                    } else {
                        number
                    }
                } else {
                    // Negative digits divide before rounding: round(1234, -2) turns 12.34 into 12
                    // and then into 1200.
                    roundHalfAway(number / scale) * scale
                }
            }.toDoubleArray(),
        )
    }

    private fun constructed(): NumericMatrix {
        arity(min = 0, max = 2)
        val dims = when (args.size) {
            // With no arguments the result is 1x1, so rand() gives one number.
            0 -> intArrayOf(1, 1)
            1 -> {
                val size = vector(numeric(0))
                when (size.size) {
                    1 -> {
                        // A single size n gives an n-by-n square, so zeros(3) is 3x3; an element
                        // of [2 3] or a scalar pair gives rows and columns directly.
                        val dimension = integer(size[0])
                        intArrayOf(dimension, dimension)
                    }
                    2 -> intArrayOf(integer(size[0]), integer(size[1]))
                    else -> fail("$name 目前只支持二维尺寸，例如 [2 3]")
                }
            }
            else -> intArrayOf(integer(scalar(0)), integer(scalar(1)))
        }
        val rows = dims[0]
        val columns = dims[1]
        // count enforces the size limit. The initializer runs once per element, so rand and randn
        // draw a new value for each position.
        val values = DoubleArray(count(rows, columns)) {
            when (name) {
                "zeros" -> 0.0
                "ones" -> 1.0
                "rand" -> Random.nextDouble()
                "randn" -> {
                    // Box-Muller transform
                    val u1 = 1.0 - Random.nextDouble()
                    val u2 = Random.nextDouble()
                    // u1 is 1 - nextDouble(), which lies in (0, 1], so ln(u1) never receives zero;
                    // each element is one standard normal sample.
                    sqrt(-2.0 * ln(u1)) * cos(2.0 * PI * u2)
                }
                else -> 0.0
            }
        }
        // eye starts from the zero fill and then sets the diagonal. index * columns + index
        // addresses the element at that row and column in row-major data, so a 2x3 eye sets
        // positions 0 and 4.
        if (name == "eye") {
            repeat(minOf(rows, columns)) { index -> values[index * columns + index] = 1.0 }
        }
        return NumericMatrix(rows, columns, values)
    }

    private fun spaced(): NumericMatrix {
        arity(2, 3)
        val start = scalar(0)
        val end = scalar(1)
        // logspace(a, pi) ends at pi itself rather than 10^pi.
        val actualEnd = if (name == "logspace" && end == PI) log10(PI) else end
        // The check runs after the pi substitution, so logspace(0, pi) passes with the finite end
        // log10(pi).
        if (!start.isFinite() || !actualEnd.isFinite()) {
            fail("$name 的端点必须是有限实数")
        }
        // A third argument may be 0, which yields an empty row; otherwise linspace defaults to 100
        // points and logspace to 50.
        val count = if (args.size == 3) {
            integer(scalar(2))
        } else if (name == "linspace") {
            100
        } else {
            50
        }
        // The return value is discarded; the call only enforces the element limit.
        count(1, count)
        // The last point is set to the end exactly, so it cannot drift; with count 1 the only
        // point is the end. For linspace(0, 1, 5), index 1 gives 0.75*0 + 1*1/4 = 0.25.
        val result = DoubleArray(count) { index ->
            val exponent = if (count == 1 || index == count - 1) {
                actualEnd
            } else {
                (1.0 - index.toDouble() / (count - 1)) * start +
                    index.toDouble() * actualEnd / (count - 1)
            }
            // logspace raises 10 to each point, so logspace(0, 2, 3) gives 1, 10 and 100.
            if (name == "logspace") 10.0.pow(exponent) else exponent
        }
        return NumericMatrix.row(result)
    }

    private fun size(): NumericMatrix {
        arity(min = 1, max = 2)
        val value = numeric(0)
        if (args.size == 1) {
            return NumericMatrix.row(doubleArrayOf(value.rows.toDouble(), value.columns.toDouble()))
        }
        // Each requested dimension must be at least 1, and every dimension past 2 reports 1; for a
        // 2x4 matrix, size(A, [1 3]) gives [2 1].
        val dimensions = vector(numeric(1))
        return NumericMatrix.row(
            DoubleArray(dimensions.size) { index ->
                when (integer(dimensions[index], min = 1)) {
                    1 -> value.rows.toDouble()
                    2 -> value.columns.toDouble()
                    else -> 1.0
                }
            },
        )
    }

    private fun reshaped(): NumericMatrix {
        arity(min = 2, max = 3)
        val value = numeric(0)
        // The vector form [r c] wraps each entry as a scalar matrix, so both forms become a list
        // of matrices. Only the three-argument form can hold an empty [] placeholder.
        val suppliedDimensions = if (args.size == 2) {
            val sizes = vector(numeric(1))
            if (sizes.size != 2) {
                fail("reshape 目前只支持二维尺寸")
            }
            sizes.map(NumericMatrix::scalar)
        } else {
            listOf(numeric(1), numeric(2))
        }
        val emptyCount = suppliedDimensions.count { it.data.isEmpty() }
        if (emptyCount > 1) {
            fail("reshape 最多允许一个 [] 推导维度")
        }
        val dimensions = suppliedDimensions.map { dimension ->
            if (dimension.data.isEmpty()) -1 else integer(scalarValue(dimension))
        }
            .toMutableList()
        // -1 marks the dimension that must be derived from the element count.
        val inferred = dimensions.indexOf(-1)
        if (inferred >= 0) {
            // known is the other dimension; with 12 elements, reshape(A, [], 4) derives 12 / 4 = 3
            // rows.
            val known = dimensions[1 - inferred]
            // A zero known dimension would divide by zero, and an uneven division leaves no whole
            // size, so both cases fail.
            if (known == 0 || value.data.size % known != 0) {
                fail("reshape 无法根据此尺寸推导 []")
            }
            dimensions[inferred] = value.data.size / known
        }
        // count also applies the size limit before the element totals are compared.
        if (count(dimensions[0], dimensions[1]) != value.data.size) {
            fail("reshape 前后的元素数量必须一致")
        }
        // Elements keep their column-major order across the reshape, and the logical flag is
        // carried over.
        return NumericMatrix.fromColumnMajor(
            dimensions[0],
            dimensions[1],
            value.columnMajorValues(),
            value.isLogical,
        )
    }

    /**
     * Dimension 1 gives one array per column, read top to bottom; dimension 2 gives one array per
     * row. Each slice is a fresh DoubleArray, so sorting one in place does not touch the source.
     */
    private fun slices(value: NumericMatrix, dimension: Int): List<DoubleArray> {
        return if (dimension == 1) {
            List(value.columns) { column ->
                DoubleArray(value.rows) { row -> value[row, column] }
            }
        } else {
            List(value.rows) { row ->
                DoubleArray(value.columns) { column -> value[row, column] }
            }
        }
    }

    /**
     * Dimension 1 gives a 1 x columns row and dimension 2 a rows x 1 column, with one value per
     * slice in slice order.
     */
    private fun reductionShape(source: NumericMatrix, dimension: Int, values: DoubleArray, logical: Boolean = false): NumericMatrix =
        NumericMatrix(
            if (dimension == 1) 1 else source.rows,
            if (dimension == 1) source.columns else 1,
            values,
            isLogical = logical,
        )

    private fun reduced(): NumericMatrix {
        val supportsMoment = name == "std" || name == "var"
        // std and var take (A, w, dim); the other reductions take (A, dim).
        arity(1, if (supportsMoment) 3 else 2)
        val value = numeric(0)
        val normalization = if (supportsMoment && args.size >= 2) {
            integer(scalar(1), min = 0, max = 1)
        } else {
            0
        }
        // The dimension argument sits at index 2 for std and var, after w, and at index 1 for the
        // others.
        val dimension = dim(value, if (supportsMoment) 2 else 1)
        if (name in setOf("median", "std", "var")) {
            finite(value)
        }
        // Empty slices give 0 for sum, 1 for prod, NaN for mean (average of nothing), 1 for all
        // and 0 for any.
        val values = slices(value, dimension).map { part ->
            when (name) {
                "sum" -> part.sum()
                "prod" -> part.fold(1.0) { product, item -> product * item }
                "mean" -> part.average()
                "all" -> if (part.all { it != 0.0 }) 1.0 else 0.0
                "any" -> if (part.any { it != 0.0 }) 1.0 else 0.0
                "median" -> {
                    // The slice is a private copy from slices, so sorting it in place is harmless.
                    part.sort()
                    when {
                        // An odd length takes the middle element. An even length averages the two
                        // middle ones after halving each, which avoids overflow; [1 3 4 10] gives
                        // 3/2 + 4/2 = 3.5.
                        part.size % 2 == 1 -> part[part.size / 2]
                        part.isEmpty() -> Double.NaN
                        else -> part[part.size / 2 - 1] / 2.0 + part[part.size / 2] / 2.0
                    }
                }
                else -> {
                    // For [2 4 6] the mean is 4 and the squared deviations sum to 8, so w = 0
                    // gives var 8/2 = 4 and std 2; max(1, ...) makes a one-element slice divide by
                    // 1 and give 0.
                    val average = part.average()
                    // Normalization flag 0 divides by N - 1, flag 1 by N.
                    val variance = if (part.isEmpty()) {
                        Double.NaN
                    } else {
                        part.fold(0.0) { sum, item -> sum + (item - average) * (item - average) } /
                            max(1, part.size - if (normalization == 0) 1 else 0)
                    }
                    if (name == "std") sqrt(variance) else variance
                }
            }
        }.toDoubleArray()
        // Only all and any are flagged logical.
        return reductionShape(value, dimension, values, logical = name == "all" || name == "any")
    }

    /**
     * Returns the values together with 1-based positions. The pairwise form max(A, B) returns an
     * empty index row, and it fails when multiple asks for indices.
     */
    fun extrema(multiple: Boolean): Pair<NumericMatrix, NumericMatrix> {
        arity(1, 4)
        val a = numeric(0)
        val maximum = name == "max"
        // A non-empty numeric second argument selects the pairwise form; an empty [] there means a
        // reduction such as max(A, [], 2).
        val isPairForm = args.size >= 2 && args[1] is MatlabValue.Numeric && numeric(1).data.isNotEmpty()
        // Missing values are omitted unless an include option says otherwise.
        var omitNaN = true
        if (isPairForm) {
            if (multiple) {
                fail("$name(A,B) 不支持索引返回值")
            }
            if (args.size > 3) {
                fail("$name(A,B) 参数过多")
            }
            if (args.size == 3) {
                omitNaN = when ((args[2] as? MatlabValue.Text)?.text?.lowercase()) {
                    "omitnan", "omitmissing" -> true
                    "includemissing", "includenan" -> false
                    else -> fail("$name 不支持此缺失值选项")
                }
            }
            val b = numeric(1)
            if (!a.isScalar && !b.isScalar && (a.rows != b.rows || a.columns != b.columns)) {
                fail("$name(A,B) 输入必须同形或其中一个为标量")
            }
            return elementwise(a, b, ExtremaChooser(omitNaN, this)) to NumericMatrix.row(DoubleArray(0))
        }
        var dimension = defaultDim(a)
        // Reading starts after the [] placeholder when there is one; a numeric argument found
        // there is taken as the dimension.
        var index = if (args.size >= 2 && args[1] is MatlabValue.Numeric && numeric(1).data.isEmpty()) 2 else 1
        if (index < args.size && args[index] is MatlabValue.Numeric) {
            dimension = dimension(args[index])
            index++
        }
        // An optional NaN option may follow the dimension, and nothing may follow the option.
        if (index < args.size) {
            omitNaN = when ((args[index] as? MatlabValue.Text)?.text?.lowercase()) {
                "omitnan", "omitmissing" -> true
                "includemissing", "includenan" -> false
                else -> fail("$name 不支持此缺失值选项")
            }
            index++
        }
        // Arguments left unread fail; max(A, [], 'omitnan', 2) stops with the trailing 2 unread.
        if (index != args.size) {
            fail("$name 不支持此参数组合")
        }
        val parts = slices(a, dimension)
        // When the reduced dimension has length zero, empty matrices of the input shape are
        // returned, so part[0] is never read from an empty slice.
        if (dimension == 1 && a.rows == 0 || dimension == 2 && a.columns == 0) {
            return NumericMatrix(a.rows, a.columns, DoubleArray(0), isLogical = a.isLogical) to
                NumericMatrix(a.rows, a.columns, DoubleArray(0))
        }
        val indices = DoubleArray(parts.size)
        val values = DoubleArray(parts.size)
        parts.forEachIndexed { row, part ->
            var bestIndex = 0
            var bestValue = part[0]
            for (candidate in 1 until part.size) {
                val value = part[candidate]
                // With omit, a NaN best is replaced by the first non-NaN value. With include, a
                // NaN candidate wins and nothing replaces a NaN best. Strict comparisons keep the
                // first of equal values; max([3 NaN 5]) gives 5 at index 3 with omit, and NaN at
                // index 2 with include.
                val better = if (omitNaN) {
                    if (bestValue.isNaN()) {
                        !value.isNaN()
                    } else {
                        !value.isNaN() && (if (maximum) value > bestValue else value < bestValue)
                    }
                } else {
                    !bestValue.isNaN() && (
                        value.isNaN() ||
                            if (maximum) value > bestValue else value < bestValue
                        )
                }
                if (better) {
                    bestIndex = candidate
                    bestValue = value
                }
            }
            // Positions are stored 1-based.
            indices[row] = (bestIndex + 1).toDouble()
            values[row] = bestValue
        }
        return reductionShape(a, dimension, values, logical = a.isLogical) to reductionShape(a, dimension, indices)
    }

    private fun cumulative(): NumericMatrix {
        arity(1, 2)
        val value = numeric(0)
        val dimension = dim(value, 1)
        // The copy supplies an array of the right size, and every element of it is overwritten.
        val result = value.data.copyOf()
        slices(value, dimension).forEachIndexed { target, part ->
            var accumulator = if (name == "cumsum") 0.0 else 1.0
            for (position in part.indices) {
                accumulator = if (name == "cumsum") accumulator + part[position] else accumulator * part[position]
                // Converts a slice position to a row-major offset: for dimension 1 the target is a
                // column and the position a row. cumsum([1 2; 3 4]) gives [1 2; 4 6].
                val index = if (dimension == 1) {
                    target + position * value.columns
                } else {
                    position + target * value.columns
                }
                result[index] = accumulator
            }
        }
        return NumericMatrix(value.rows, value.columns, result)
    }

    private fun difference(): NumericMatrix {
        arity(1, 3)
        var result = numeric(0)
        val order = if (args.size > 1) integer(scalar(1)) else 1
        val dimension = dim(result, 2)
        // An order at least as long as the working dimension returns an empty result with that
        // side at zero, so diff([1 2 3], 3) is 1x0; order 0 returns the input unchanged.
        if (order >= (if (dimension == 1) result.rows else result.columns) && order > 0) {
            return NumericMatrix(
                if (dimension == 1) 0 else result.rows,
                if (dimension == 2) 0 else result.columns,
                DoubleArray(0),
            )
        }
        // Checks the total work, element count times order, before any passes run.
        checkNumericWork(result.data.size.toLong() * order, line, column)
        repeat(order) {
            val rows = if (dimension == 1) result.rows - 1 else result.rows
            val columns = if (dimension == 2) result.columns - 1 else result.columns
            // Each pass shrinks the working dimension by one; diff([1 4 9]) gives [3 5].
            result = NumericMatrix(
                rows,
                columns,
                DoubleArray(rows * columns) { index ->
                    val row = index / columns
                    val column = index % columns
                    if (dimension == 1) {
                        result[row + 1, column] - result[row, column]
                    } else {
                        result[row, column + 1] - result[row, column]
                    }
                },
            )
        }
        return result
    }

    fun sorted(): Pair<NumericMatrix, NumericMatrix> {
        arity(1, 3)
        val a = numeric(0)
        finite(a)
        var dimension = defaultDim(a)
        var direction = "ascend"
        if (args.size > 1) {
            // sort(A, 'descend') must have exactly two arguments; otherwise the second argument is
            // a dimension and the third an optional direction.
            if (args[1] is MatlabValue.Text) {
                if (args.size != 2) {
                    fail("sort 参数组合无效")
                }
                direction = text(1)
            } else {
                dimension = dimension(args[1])
                if (args.size > 2) {
                    direction = text(2)
                }
            }
        }
        if (direction !in setOf("ascend", "descend")) {
            fail("sort 只支持 ascend 或 descend")
        }
        val sorted = DoubleArray(a.data.size)
        val indices = DoubleArray(a.data.size)
        // Positions in each slice are ordered by value, negated for descend. [3 1 2] ascending
        // gives values [1 2 3] and source indices [2 3 1], written back at row-major offsets.
        slices(a, dimension).forEachIndexed { target, part ->
            // Ties keep their original order.
            val input = part.indices.sortedWith(
                compareBy<Int> { index -> if (direction == "descend") -part[index] else part[index] }
                    .thenBy { it },
            )
            input.forEachIndexed { position, source ->
                val destination = if (dimension == 1) {
                    target + position * a.columns
                } else {
                    position + target * a.columns
                }
                sorted[destination] = part[source]
                indices[destination] = (source + 1).toDouble()
            }
        }
        return NumericMatrix(a.rows, a.columns, sorted, isLogical = a.isLogical) to
            NumericMatrix(a.rows, a.columns, indices)
    }

    private fun found(): NumericMatrix {
        arity(1, 3)
        val value = numeric(0)
        // The count defaults to every element, and a count of 0 gives an empty result.
        val count = if (args.size >= 2) integer(scalar(1)) else value.data.size
        val side = if (args.size == 3) text(2) else "first"
        if (side !in setOf("first", "last")) {
            fail("find 只支持 first 或 last")
        }
        // Scans linear positions 0 until the element count and keeps those whose linearValue is
        // nonzero. The result is 1-based, a row for row input and a column otherwise; find([0 5 0
        // 7]) gives [2 4], and find(x, 1, 'last') gives 4.
        val hits = value.columnMajorValues().indices
            .filter { index -> value.linearValue(index) != 0.0 }
        val selected = if (side == "first") hits.take(count) else hits.takeLast(count)
        return (if (value.rows == 1) NumericMatrix::row else NumericMatrix::column)(
            selected.map { (it + 1).toDouble() }.toDoubleArray(),
        )
    }

    private fun diagonal(): NumericMatrix {
        arity(1, 2)
        val value = numeric(0)
        val offset = if (args.size == 2) integer(scalar(1), min = -1_000_000, max = 1_000_000) else 0
        if (value.rows == 1 || value.columns == 1) {
            val source = vector(value)
            // A vector becomes a square matrix of side n + |k|, with a positive k placing it above
            // the diagonal; diag([1 2], 1) is 3x3 with 1 at (0,1) and 2 at (1,2).
            val side = source.size + abs(offset)
            val result = DoubleArray(count(side, side))
            source.indices.forEach { index ->
                result[(index + maxOf(0, -offset)) * side + index + maxOf(0, offset)] = source[index]
            }
            return NumericMatrix(side, side, result, value.isLogical)
        }
        // For a matrix, the kth diagonal is read from row max(0, -k) and column max(0, k); a 3x3
        // matrix with k = 1 yields A(0,1) and A(1,2). A diagonal entirely outside the matrix
        // clamps to size 0.
        val start = maxOf(0, -offset)
        val end = maxOf(0, offset)
        val size = maxOf(0, minOf(value.rows - start, value.columns - end))
        return NumericMatrix(
            size,
            1,
            DoubleArray(size) { index -> value[index + start, index + end] },
            value.isLogical,
        )
    }

    private fun dotProduct(): NumericMatrix {
        arity(2, 3)
        val a = numeric(0)
        val b = numeric(1)
        // With two arguments, two vectors of any orientation are multiplied as flat lists; all
        // other input must be same-shape matrices summed per slice.
        if (args.size == 2 && (a.rows == 1 || a.columns == 1) && (b.rows == 1 || b.columns == 1)) {
            val first = vector(a)
            val second = vector(b)
            if (first.size != second.size) {
                fail("dot 的向量长度必须一致")
            }
            return NumericMatrix.scalar(
                first.indices.sumOf { index -> first[index] * second[index] },
            )
        }
        if (a.rows != b.rows || a.columns != b.columns) {
            fail("dot 的矩阵尺寸必须一致")
        }
        val dimension = dim(a, 2)
        val products = elementwise(a, b) { x, y -> x * y }
        val sums = slices(products, dimension).map { part -> part.sum() }.toDoubleArray()
        return reductionShape(a, dimension, sums)
    }

    private fun crossProduct(): NumericMatrix {
        arity(2, 3)
        val a = numeric(0)
        val b = numeric(1)
        if (a.rows != b.rows || a.columns != b.columns) {
            fail("cross 的输入尺寸必须一致")
        }
        // A third argument picks the dimension; otherwise rows of length 3 are tried before
        // columns of length 3.
        val dimension = when {
            args.size == 3 -> dimension(args[2])
            a.rows == 3 -> 1
            a.columns == 3 -> 2
            else -> fail("cross 要求运算维度长度为 3")
        }
        val length = if (dimension == 1) a.rows else a.columns
        if (length != 3) {
            fail("cross 要求运算维度长度为 3")
        }
        val aParts = slices(a, dimension)
        val bParts = slices(b, dimension)
        val result = DoubleArray(a.data.size)
        aParts.indices.forEach { part ->
            val av = aParts[part]
            val bv = bParts[part]
            // Component item uses the next two indices cyclically. Item 0 gives a2*b3 - a3*b2 and
            // item 2 gives a1*b2 - a2*b1, so cross([1 0 0], [0 1 0]) is [0 0 1].
            repeat(3) { item ->
                val i = item + 1
                val j = (item + 2) % 3
                val value = av[i % 3] * bv[j] - av[j] * bv[i % 3]
                val position = if (dimension == 1) item * a.columns + part else item + part * a.columns
                result[position] = value
            }
        }
        return NumericMatrix(a.rows, a.columns, result)
    }

    private fun norm(): NumericMatrix {
        arity(1, 2)
        val value = numeric(0)
        finite(value)
        // Empty input counts as a vector, so it reaches the vector branches and gives 0.
        val vectorLike = value.rows == 1 || value.columns == 1 || value.data.isEmpty()
        val option = args.getOrNull(1)
        val frobenius = option is MatlabValue.Text && option.text.equals("fro", ignoreCase = true)
        if (option is MatlabValue.Text && !frobenius) {
            fail("norm 文本选项目前只支持 fro")
        }
        // No option, or 'fro', means order 2; a numeric second argument sets the order.
        val order = if (option == null || frobenius) {
            2.0
        } else {
            scalar(1)
        }
        val result = when {
            // Folding hypot builds the root of the sum of squares without squaring large values;
            // [3 4] gives hypot(hypot(0, 3), 4) = 5.
            frobenius || (vectorLike && order == 2.0) -> value.data.fold(0.0) { sum, item -> hypot(sum, item) }
            // Inf takes the largest magnitude and -Inf the smallest; an empty vector gives 0.
            vectorLike && order == Double.POSITIVE_INFINITY -> value.data.maxOfOrNull { item -> kotlin.math.abs(item) } ?: 0.0
            vectorLike && order == Double.NEGATIVE_INFINITY -> value.data.minOfOrNull { item -> kotlin.math.abs(item) } ?: 0.0
            vectorLike && order > 0.0 && order.isFinite() -> {
                // Scaling by the largest magnitude keeps the powers from overflowing.
                val scale = value.data.maxOfOrNull{ abs(it) } ?: 0.0
                // For p = 1 and [3 -4] the scale is 4: (0.75 + 1)^1 * 4 = 7.
                if (scale == 0.0) 0.0 else scale * value.data.sumOf { item -> (kotlin.math.abs(item) / scale).pow(order) }.pow(1.0 / order)
            }
            // For a matrix, order 1 is the largest absolute column sum and Inf the largest
            // absolute row sum.
            !vectorLike && order == 1.0 -> slices(value, 1).maxOf { column -> column.sumOf{ abs(it) } }
            !vectorLike && order == Double.POSITIVE_INFINITY -> slices(value, 2).maxOf { row -> row.sumOf{ abs(it) } }
            !vectorLike && order == 2.0 ->
                fail("本地学习内核暂不支持矩阵 2-范数；可使用 norm(A,1)、norm(A,Inf) 或 norm(A,'fro')")
            else -> fail("norm 不支持此范数类型；向量要求正实数 p 或 ±Inf")
        }
        return NumericMatrix.scalar(result)
    }

    private fun polyfit(): NumericMatrix {
        arity(3)
        val x = numeric(0)
        val y = numeric(1)
        finite(x)
        finite(y)
        val xs = vector(x)
        val ys = vector(y)
        val degree = integer(scalar(2), min = 0, max = 32)
        // A fit of degree d needs at least d + 1 points, and degree is limited to 0..32.
        if (xs.size != ys.size || xs.size < degree + 1) {
            fail("polyfit 要求等长向量，且样本数不少于阶数加一")
        }
        // Vandermonde matrix with the highest power in the first column.
        val basis = DoubleArray(count(xs.size, degree + 1))
        xs.indices.forEach { row ->
            val offset = row * (degree + 1)
            // Each row is filled right to left by repeated multiplication; with degree 2 and x = 3
            // the row is [9 3 1].
            basis[offset + degree] = 1.0
            for (column in degree - 1 downTo 0) {
                basis[offset + column] = basis[offset + column + 1] * xs[row]
            }
        }
        // Powers that overflow fail before solving.
        if (basis.any { !it.isFinite() }) {
            fail("polyfit 的幂次超出实数范围，请先缩放 x 或降低阶数")
        }
        // The basis and the y column go to solve, and the resulting column becomes a row of
        // coefficients, highest power first.
        val coefficients = solve(
            NumericMatrix(xs.size, degree + 1, basis),
            NumericMatrix.column(ys),
            line,
            column,
        )
        return NumericMatrix.row(coefficients.data)
    }

    private fun polyval(): NumericMatrix {
        arity(2)
        val coefficients = vector(numeric(0))
        val points = numeric(1)
        // Checks coefficient count times point count before evaluating.
        checkNumericWork(coefficients.size.toLong() * points.data.size, line, column)
        // Horner's rule with the highest power first: [1 2 3] at 2 gives ((0*2 + 1)*2 + 2)*2 + 3 =
        // 11. The output keeps the shape of the points, and empty coefficients give 0.
        return NumericMatrix(
            points.rows,
            points.columns,
            DoubleArray(points.data.size) { index ->
                coefficients.fold(0.0) { result, coefficient -> result * points.data[index] + coefficient }
            },
        )
    }

    private fun convolution(): NumericMatrix {
        arity(2, 3)
        val a = vector(numeric(0))
        val b = vector(numeric(1))
        val shape = if (args.size == 3) text(2) else "full"
        if (shape !in setOf("full", "same", "valid")) {
            fail("conv 只支持 full、same 或 valid")
        }
        checkNumericWork(a.size.toLong() * b.size, line, column)
        // The full length is n + m - 1, or 0 when either input is empty.
        val full = if (a.isEmpty() || b.isEmpty()) 0 else a.size + b.size - 1
        count(1, full)
        val fullResult = DoubleArray(full)
        // Each product a[i]*b[j] is added at position i + j.
        a.indices.forEach { first ->
            b.indices.forEach { second ->
                fullResult[first + second] += a[first] * b[second]
            }
        }
        val start: Int
        val length: Int
        // With n = 5 and m = 3 the full result has 7 elements: same takes 5 of them starting at 1,
        // and valid takes 3 starting at 2.
        if (shape == "same") {
            start = b.size / 2
            length = a.size
        } else if (shape == "valid") {
            start = maxOf(0, b.size - 1)
            length = maxOf(a.size - b.size + 1, 0)
        } else {
            start = 0
            length = full
        }
        // Empty inputs skip slicing: same returns zeros of a's length, and valid does so only when
        // b is empty.
        val result = if (a.isEmpty() || b.isEmpty()) {
            if (shape == "full") DoubleArray(0) else DoubleArray(if (shape == "same" || b.isEmpty()) a.size else 0)
        } else {
            DoubleArray(length) { index -> fullResult[index + start] }
        }
        // full gives a column only when both inputs are single columns; same and valid follow the
        // orientation of the first input.
        val columnOutput = if (shape == "full") {
            numeric(0).columns == 1 && numeric(1).columns == 1
        } else {
            numeric(0).columns == 1 && numeric(0).rows != 1
        }
        return (if (columnOutput) NumericMatrix::column else NumericMatrix::row)(result)
    }

    private fun trapezoid(): NumericMatrix {
        arity(1, 3)
        // Two arguments with a non-scalar second mean trapz(x, y); a scalar second argument is a
        // dimension for trapz(y, dim).
        val xProvided = args.size == 3 || (args.size == 2 && !numeric(1).isScalar)
        val y = numeric(if (xProvided) 1 else 0)
        // The dimension argument sits at index 2 after x and at index 1 otherwise.
        val dimension = if (xProvided) dim(y, 2) else dim(y, 1)
        val xValues = if (xProvided) vector(numeric(0)) else null
        val expected = if (dimension == 1) y.rows else y.columns
        // x may be a single spacing value or one coordinate per element along the dimension.
        if (xValues != null && xValues.size != 1 && xValues.size != expected) {
            fail("trapz 的 x 长度必须等于积分维度长度，或提供间隔标量")
        }
        return reductionShape(
            y,
            dimension,
            slices(y, dimension).map { part ->
                var total = 0.0
                for (index in 1 until part.size) {
                    val spacing = when {
                        xValues == null -> 1.0
                        xValues.size == 1 -> xValues[0]
                        else -> xValues[index] - xValues[index - 1]
                    }
                    // Each half is taken before adding; y = [1 2 3] with unit spacing gives 1.5 +
                    // 2.5 = 4.
                    total += spacing * (part[index] / 2.0 + part[index - 1] / 2.0)
                }
                total
            }.toDoubleArray(),
        )
    }

    private fun interpolate(): NumericMatrix {
        arity(3, 5)
        val xValue = numeric(0)
        val yValue = numeric(1)
        val query = numeric(2)
        finite(xValue)
        finite(yValue)
        var x = vector(xValue)
        var y = vector(yValue)
        if (x.size != y.size || x.size < 2) {
            fail("interp1 要求 x、y 为至少两个元素的等长向量")
        }
        // A fourth argument must be 'linear'.
        if (args.size >= 4 && text(3) != "linear") {
            fail("interp1 目前只支持 linear 线性插值")
        }
        var fill = Double.NaN
        // A fifth argument is either 'extrap' or a numeric fill value that replaces the default
        // NaN.
        val extrapolate = if (args.size == 5) {
            if (args[4] is MatlabValue.Text) {
                if (text(4) != "extrap") {
                    fail("interp1 外推文本选项只支持 extrap")
                }
                true
            } else {
                fill = scalar(4)
                false
            }
        } else {
            false
        }
        // The direction comes from the first two points, and strict monotonicity is then required
        // throughout.
        val ascending = x[1] > x[0]
        if ((1 until x.size).any { index -> if (ascending) x[index] <= x[index - 1] else x[index] >= x[index - 1] }) {
            fail("interp1 的 x 必须严格单调且没有重复点")
        }
        if (!ascending) {
            // Descending data is reversed so the search below can always assume ascending x.
            x = x.reversedArray()
            y = y.reversedArray()
        }
        val result = DoubleArray(query.data.size) { index ->
            val q = query.data[index]
            when {
                q.isNaN() -> Double.NaN
                // Infinite queries get the fill value, but they fail when extrapolating.
                !q.isFinite() -> if (extrapolate) fail("interp1 外推查询点必须是有限实数") else fill
                !extrapolate && (q < x.first() || q > x.last()) -> fill
                else -> {
                    // Binary search for the bracketing interval; out-of-range points use the end interval.
                    var low = 0
                    var high = x.lastIndex
                    // The loop ends with high = low + 1. An in-range q lies in [x[low], x[high]],
                    // and an out-of-range q lands in an end interval whose line is extended. With
                    // x = [0 1 2] and y = [0 10 20], q = 1.5 gives 15, and q = 3 with extrap gives
                    // 10*(-1) + 20*2 = 30.
                    while (high - low > 1) {
                        val middle = (low + high) / 2
                        if (x[middle] <= q) low = middle else high = middle
                    }
                    when {
                        // Exact hits return the stored y directly, with no weighting.
                        q == x[low] -> y[low]
                        q == x[high] -> y[high]
                        else -> {
                            val weight = (q - x[low]) / (x[high] - x[low])
                            y[low] * (1.0 - weight) + y[high] * weight
                        }
                    }
                }
            }
        }
        // The result has the query's shape.
        return NumericMatrix(query.rows, query.columns, result)
    }

}

/** The pairwise choice of max(A,B) or min(A,B); omit is the omit-NaN flag. */
internal fun extremaChoose(omit: Boolean, call: NumericCall, first: Double, second: Double): Double {
    // Any call name other than max selects min.
    val maximum = call.name == "max"
    return if (omit) {
        when {
            // With omit, a NaN on one side yields the other side, and two NaNs yield NaN.
            first.isNaN() -> second
            second.isNaN() -> first
            maximum -> max(first, second)
            else -> min(first, second)
        }
    } else {
        when {
            // With include, any NaN yields NaN.
            first.isNaN() || second.isNaN() -> Double.NaN
            maximum -> max(first, second)
            else -> min(first, second)
        }
    }
}
