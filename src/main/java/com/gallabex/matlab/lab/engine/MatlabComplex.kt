/*
 * Complex matrix operations that keep real and imaginary parts in separate arrays and return a new
 * NumericMatrix. complexMap and complexElementwise apply a function to each element, and
 * complexElementwise broadcasts a scalar operand. complexMultiply passes scalar cases to
 * complexElementwise and otherwise runs a checked triple-loop product. complexSolve rewrites the
 * complex system as a real system twice the size, passes it to solve, and splits the answer back
 * into real and imaginary halves.
 */
package com.gallabex.matlab.lab.engine

fun complexMap(
    a: NumericMatrix,
    operation: (ComplexNumber) -> ComplexNumber,
): NumericMatrix {
    val real = DoubleArray(a.data.size)
    val imaginary = DoubleArray(a.data.size)
    repeat(real.size) { index ->
        val result = operation(a.complexAt(index))
        real[index] = result.real
        imaginary[index] = result.imaginary
    }
    return NumericMatrix(a.rows, a.columns, real, imaginary = imaginary)
}

fun complexElementwise(
    a: NumericMatrix,
    b: NumericMatrix,
    operation: (ComplexNumber, ComplexNumber) -> ComplexNumber,
): NumericMatrix {
    // A scalar may be combined with any shape, but two non-scalars must match exactly, so a 2x3
    // with a 3x2 throws.
    if (!a.isScalar && !b.isScalar && (a.rows != b.rows || a.columns != b.columns)) {
        throw MatlabExecutionException.runtime("矩阵维度不一致，无法进行逐元素运算", "Matrix dimensions must agree", 1, 1)
    }
    // The result takes the shape of the non-scalar operand, or of a when both are 1x1.
    val template = if (a.isScalar) b else a
    val real = DoubleArray(template.data.size)
    val imaginary = DoubleArray(template.data.size)
    repeat(real.size) { index ->
        val result = operation(
            a.complexAt(if (a.isScalar) 0 else index),
            b.complexAt(if (b.isScalar) 0 else index),
        )
        real[index] = result.real
        imaginary[index] = result.imaginary
    }
    return NumericMatrix(template.rows, template.columns, real, imaginary = imaginary)
}

fun complexMultiply(a: NumericMatrix, b: NumericMatrix, line: Int, column: Int): NumericMatrix {
    if (a.isScalar || b.isScalar) return complexElementwise(a, b) { left, right -> left * right }
    if (a.columns != b.rows) {
        throw MatlabExecutionException.runtime("矩阵乘法的内维度必须一致", "Inner matrix dimensions must agree", line, column)
    }
    // The count is computed as a Long, so a large product such as 2000x2000 = 4,000,000 is
    // rejected by the check rather than overflowing Int.
    val outputCount = a.rows.toLong() * b.columns
    if (outputCount > 1_000_000L) {
        throw MatlabExecutionException.resource("矩阵乘法结果超过安全规模", "Complex result exceeds element limit", line, column)
    }
    // The work estimate is the inner dimension times the output count times 4, and it is checked
    // before any array is allocated.
    checkNumericWork(a.columns * outputCount * 4, line, column)
    val real = DoubleArray(outputCount.toInt())
    val imaginary = DoubleArray(real.size)
    // Both operands are indexed row-major (row * columns + k), and each product is added into
    // output cell (row, col).
    repeat(a.rows) { row ->
        repeat(a.columns) { k ->
            repeat(b.columns) { col ->
                val product = a.complexAt(row * a.columns + k) * b.complexAt(k * b.columns + col)
                val target = row * b.columns + col
                real[target] += product.real
                imaginary[target] += product.imaginary
            }
        }
    }
    return NumericMatrix(a.rows, b.columns, real, imaginary = imaginary)
}

fun complexSolve(a: NumericMatrix, b: NumericMatrix, line: Int, column: Int): NumericMatrix {
    // The block matrix has four times as many entries as a, and the block right-hand side has
    // twice as many as b.
    if (a.data.size.toLong() * 4 > 1_000_000L || b.data.size.toLong() * 2 > 1_000_000L) {
        throw MatlabExecutionException.resource("复数方程组超过本地安全规模，请缩小矩阵", "Complex block solve exceeds element limit", line, column)
    }
    // Solve the equivalent real system [Re -Im; Im Re] * [x_re; x_im] = [b_re; b_im].
    val blockRows = a.rows * 2
    val blockColumns = a.columns * 2
    // row % a.rows and column % a.columns locate the source element. For a 2x2 a, block cell (0,3)
    // reads a(0,1) and is in the top-right block, so it holds -Im.
    val blockA = DoubleArray(blockRows * blockColumns) { index ->
        val row = index / blockColumns
        val column = index % blockColumns
        val sourceIndex = (row % a.rows) * a.columns + (column % a.columns)
        when {
            row < a.rows && column >= a.columns -> -a.imaginaryAt(sourceIndex)
            row >= a.rows && column < a.columns -> a.imaginaryAt(sourceIndex)
            else -> a.data[sourceIndex]
        }
    }
    // Because storage is row-major, appending the imaginary array puts b's imaginary rows below
    // its real rows. Zeros are used when b has no imaginary part.
    val blockB = b.data + (b.imaginary ?: DoubleArray(b.data.size))
    val solved = solve(
        NumericMatrix(blockRows, blockColumns, blockA),
        NumericMatrix(b.rows * 2, b.columns, blockB),
        line,
        column,
    )
    // The solved matrix stacks the real rows above the imaginary rows. For a 3x3 a and a 3x1 b,
    // separator is 3, so the real part is data[0..3) and the imaginary part is data[3..6).
    val separator = a.columns * b.columns
    return NumericMatrix(
        a.columns,
        b.columns,
        solved.data.copyOfRange(0, separator),
        imaginary = solved.data.copyOfRange(separator, separator * 2),
    )
}
