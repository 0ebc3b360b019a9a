/*
 * Dense real matrix arithmetic for the engine: elementwise operations with scalar broadcasting,
 * matrix product, transpose, linear solve, inverse, determinant and integer matrix powers. Complex
 * operands are passed to complexMultiply or complexSolve. rightDivide and inverse reduce to solve,
 * and matrixPower builds on inverse and multiply. Before doing the work, the functions estimate
 * its cost and check it through checkNumericWork, and some also cap result sizes at one million
 * elements; failures throw MatlabExecutionException with a Chinese user message, an English detail
 * and the source position. The result arrays built here are laid out row by row, so element (row,
 * column) sits at row * columns + column.
 */
package com.gallabex.matlab.lab.engine

internal const val MAX_NUMERIC_OPERATIONS = 20_000_000L

/**
 * Callers pass an estimated operation count computed before the work starts; a count equal to the
 * limit still passes.
 */
internal fun checkNumericWork(operations: Long, line: Int, column: Int) {
  if (operations > MAX_NUMERIC_OPERATIONS) {
    throw MatlabExecutionException.resource(
      "本次数值运算超过本地学习内核的安全规模，请缩小矩阵后重试",
      "Numeric operation limit exceeded ($operations > $MAX_NUMERIC_OPERATIONS)",
      line,
      column,
    )
  }
}

/**
 * Only matrix.data goes through function, and the imaginary part is never read, so the result is
 * built from real values alone.
 */
internal fun numericUnary(matrix: NumericMatrix, function: (Double) -> Double): MatlabValue {
  val data = DoubleArray(matrix.data.size) { function(matrix.data[it]) }
  return MatlabValue.Numeric(NumericMatrix(matrix.rows, matrix.columns, data))
}

/**
 * Both operands must be real, and the result takes the non-scalar operand's shape, so a 1×1 with a
 * 2×3 yields 2×3. Errors here always report position 1, 1.
 */
internal fun elementwise(
  left: NumericMatrix,
  right: NumericMatrix,
  operation: (Double, Double) -> Double,
): NumericMatrix {
  left.requireReal(1, 1, "此逐元素运算")
  right.requireReal(1, 1, "此逐元素运算")
  val rows: Int
  val columns: Int
  when {
    // When both operands are scalars, this branch wins and the result is 1×1.
    left.isScalar -> {
      rows = right.rows
      columns = right.columns
    }
    right.isScalar -> {
      rows = left.rows
      columns = left.columns
    }
    left.rows == right.rows && left.columns == right.columns -> {
      rows = left.rows
      columns = left.columns
    }
    else -> throw MatlabExecutionException.runtime("矩阵维度不一致，无法进行逐元素运算", "Matrix dimensions must agree", 1, 1)
  }
  // A scalar side always reads element 0, which broadcasts it across every index.
  val data = DoubleArray(rows * columns) { index ->
    operation(
      if (left.isScalar) left.data[0] else left.data[index],
      if (right.isScalar) right.data[0] else right.data[index],
    )
  }
  return NumericMatrix(rows, columns, data)
}

internal fun multiply(
  left: NumericMatrix,
  right: NumericMatrix,
  line: Int,
  column: Int,
): NumericMatrix {
  // Complex operands are handled before the scalar shortcut, so a complex scalar also goes through
  // complexMultiply.
  if (left.isComplex || right.isComplex) return complexMultiply(left, right, line, column)
  // A scalar on either side makes this an elementwise product rather than an inner-product
  // multiply.
  if (left.isScalar || right.isScalar) return elementwise(left, right) { a, b -> a * b }
  if (left.columns != right.rows) {
    throw MatlabExecutionException.runtime(
      "矩阵乘法维度不匹配：${left.rows}×${left.columns} 不能乘 ${right.rows}×${right.columns}",
      "Inner matrix dimensions must agree",
      line,
      column,
    )
  }
  // This counts result elements, not arithmetic. For example, 1000×100 times 100×1000 gives
  // exactly 1,000,000 elements, which passes, but its 100,000,000 multiply-adds fail the work
  // check on the next lines.
  val operations = left.rows.toLong() * right.columns
  if (operations > 1_000_000L) {
    throw MatlabExecutionException.resource("矩阵乘法结果超过安全规模限制", "Matrix result exceeds element limit", line, column)
  }
  checkNumericWork(operations * left.columns, line, column)
  val data = DoubleArray(operations.toInt())
  // The row, middle, column loop order adds into the zero-filled result. The innermost lambda's
  // column shadows the column parameter.
  repeat(left.rows) { row ->
    repeat(left.columns) { middle ->
      val value = left[row, middle]
      repeat(right.columns) { column ->
        data[row * right.columns + column] += value * right[middle, column]
      }
    }
  }
  return NumericMatrix(left.rows, right.columns, data)
}

/**
 * Element (row, column) moves to (column, row) of a columns×rows result. The imaginary part is
 * transposed recursively, and the logical flag is kept.
 */
internal fun transpose(matrix: NumericMatrix): NumericMatrix {
  val data = DoubleArray(matrix.data.size)
  repeat(matrix.rows) { row -> repeat(matrix.columns) { column ->
    data[column * matrix.rows + row] = matrix[row, column]
  }}
  return NumericMatrix(
    matrix.columns,
    matrix.rows,
    data,
    matrix.isLogical,
    if (matrix.imaginary != null) transpose(matrix.imaginaryPart()).data else null,
  )
}

internal fun solve(
  coefficients: NumericMatrix,
  rightSide: NumericMatrix,
  line: Int,
  column: Int,
): NumericMatrix {
  // Works for square and overdetermined systems; with more rows than columns, the result is the
  // least-squares solution.
  if (coefficients.isComplex || rightSide.isComplex) return complexSolve(coefficients, rightSide, line, column)
  val rows = coefficients.rows
  val columns = coefficients.columns
  val nRhs = rightSide.columns
  fun fail(message: String): Nothing =
    throw MatlabExecutionException.runtime(message, message, line, column)
  if (rightSide.rows != rows) fail("A\\b 的行数必须一致")
  if (rows < columns) fail("本地学习内核暂不支持欠定方程组；A\\b 要求行数不少于列数")
  if (!coefficients.data.all(Double::isFinite) || !rightSide.data.all(Double::isFinite)) {
    fail("线性方程求解要求有限实数输入")
  }
  // Estimates Householder work as 2·m·n·(n+k). A 100×100 system with one right side costs
  // 2,020,000.
  checkNumericWork(2L * rows * columns * (columns + nRhs), line, column)
  if (columns.toLong() * nRhs > 1_000_000L) {
    throw MatlabExecutionException.resource("线性方程结果超过安全规模限制", "Solve result exceeds element limit", line, column)
  }
  // Past this return, columns ≥ 1 and rows ≥ columns, so row 0 exists for the scale loop below.
  if (columns == 0) return NumericMatrix(0, nRhs, DoubleArray(0))

  // Scale each column by its largest magnitude before factorizing.
  val scale = DoubleArray(columns) { column ->
    var value = kotlin.math.abs(coefficients[0, column])
    for (row in 1 until rows) value = maxOf(value, kotlin.math.abs(coefficients[row, column]))
    value
  }
  // An all-zero column makes the system rank-deficient no matter what the other columns hold.
  if (scale.any { it == 0.0 }) fail("系数矩阵秩不足，无法得到唯一解")
  // After scaling, every column's largest magnitude is 1, so the unknowns become x·scale; the
  // back-mapping below divides by scale again.
  val a = Array(rows) { row -> DoubleArray(columns) { column -> coefficients[row, column] / scale[column] } }
  val b = Array(rows) { row -> DoubleArray(nRhs) { column -> rightSide[row, column] } }
  // permutation[i] is the original column now stored at position i.
  val permutation = IntArray(columns) { it }
  // The tolerance is absolute because the columns are scaled; for a 3×3 system it is about
  // 5.3e-15.
  val tolerance = Math.ulp(1.0) * maxOf(rows, columns) * 8.0
  // Householder QR with column pivoting, applied to both A and b.
  for (step in 0 until columns) {
    var best = -1.0
    var pivot = step
    for (column in step until columns) {
      var norm = 0.0
      // hypot accumulates the norm of the remaining rows without overflow. The strict comparison
      // keeps the earliest column on ties.
      for (row in step until rows) norm = kotlin.math.hypot(norm, a[row][column])
      if (norm > best) {
        best = norm
        pivot = column
      }
    }
    // If every remaining column is this small, the system has no reliable unique solution.
    if (best <= tolerance) fail("系数矩阵秩不足或接近奇异，无法可靠求解")
    if (pivot != step) {
      for (row in 0 until rows) {
        val swap = a[row][step]
        a[row][step] = a[row][pivot]
        a[row][pivot] = swap
      }
      val swap = permutation[step]
      permutation[step] = permutation[pivot]
      permutation[pivot] = swap
    }
    // Giving the target the sign opposite to the diagonal makes vector[0] a sum of like-signed
    // values rather than a cancelling difference. Its magnitude is at least best, so vectorNorm is
    // never zero.
    val signedNorm = if (a[step][step] >= 0.0) -best else best
    // With v normalized, the reflection I − 2vvᵀ maps this column segment to signedNorm times the
    // first unit vector.
    val vector = DoubleArray(rows - step) { a[it + step][step] }
    vector[0] -= signedNorm
    val vectorNorm = vector.fold(0.0) { acc, value -> kotlin.math.hypot(acc, value) }
    for (index in vector.indices) vector[index] /= vectorNorm
    for (column in step + 1 until columns) {
      var dot = 0.0
      for (index in vector.indices) dot += vector[index] * a[step + index][column]
      for (index in vector.indices) a[step + index][column] -= 2.0 * vector[index] * dot
    }
    // The same reflection applied to b leaves Qᵀb, which back substitution needs.
    for (column in 0 until nRhs) {
      var dot = 0.0
      for (index in vector.indices) dot += vector[index] * b[step + index][column]
      for (index in vector.indices) b[step + index][column] -= 2.0 * vector[index] * dot
    }
    // The reflected column is written directly as its exact known result instead of being
    // recomputed.
    a[step][step] = signedNorm
    for (row in step + 1 until rows) a[row][step] = 0.0
  }
  val scaledSolution = Array(columns) { DoubleArray(nRhs) }
  // Back substitution uses only the first columns rows of the upper-triangular factor, and any
  // extra rows of b are ignored. Every diagonal entry exceeds tolerance in magnitude.
  for (row in columns - 1 downTo 0) for (column in 0 until nRhs) {
    var sum = b[row][column]
    for (middle in row + 1 until columns) sum -= a[row][middle] * scaledSolution[middle][column]
    scaledSolution[row][column] = sum / a[row][row]
  }
  // Undo the column permutation and scaling.
  val data = DoubleArray(columns * nRhs)
  repeat(columns) { row -> repeat(nRhs) { column ->
    val originalRow = permutation[row]
    // Scaled unknown i belongs to original unknown permutation[i], whose column scale is removed
    // here.
    data[originalRow * nRhs + column] = scaledSolution[row][column] / scale[originalRow]
  }}
  if (data.any { !it.isFinite() }) fail("求解结果超出有限实数范围，请调整输入尺度")
  return NumericMatrix(columns, nRhs, data)
}

internal fun rightDivide(
  left: NumericMatrix,
  right: NumericMatrix,
  line: Int,
  column: Int,
): NumericMatrix {
  // Uses A/B = (Bᵀ \ Aᵀ)ᵀ, so the row conditions of solve apply to the columns of the operands.
  return transpose(solve(transpose(right), transpose(left), line, column))
}

internal fun inverse(matrix: NumericMatrix, line: Int, column: Int): NumericMatrix {
  if (matrix.rows != matrix.columns) {
    throw MatlabExecutionException.runtime("inv 只支持方阵", "Matrix must be square", line, column)
  }
  val identity = DoubleArray(matrix.data.size)
  repeat(matrix.rows) { identity[it * matrix.rows + it] = 1.0 }
  return solve(matrix, NumericMatrix(matrix.rows, matrix.rows, identity), line, column)
}

internal fun determinant(matrix: NumericMatrix, line: Int, column: Int): Double {
  matrix.requireReal(line, column, "det")
  if (matrix.rows != matrix.columns) {
    throw MatlabExecutionException.runtime("det 只支持方阵", "Matrix must be square", line, column)
  }
  if (!matrix.data.all(Double::isFinite)) {
    throw MatlabExecutionException.runtime("det 要求有限实数输入", "Non-finite determinant input", line, column)
  }
  // The cost of elimination is estimated as n³.
  checkNumericWork(matrix.rows.toLong() * matrix.rows * matrix.rows, line, column)
  val a = Array(matrix.rows) { row -> DoubleArray(matrix.rows) { column -> matrix[row, column] } }
  // The largest magnitude in each row scales the pivot choice, so pivots are compared relative to
  // their own rows.
  val rowScale = DoubleArray(matrix.rows) { row -> a[row].fold(0.0) { value, element -> maxOf(value, kotlin.math.abs(element)) } }
  fun scaledMagnitude(row: Int, column: Int): Double =
    if (rowScale[row] == 0.0) 0.0 else kotlin.math.abs(a[row][column]) / rowScale[row]
  // The mantissa and the binary exponent are tracked separately to avoid overflow and underflow.
  var determinant = 1.0
  var decimalScale = 0
  for (step in 0 until matrix.rows) {
    var pivot = step
    for (row in step + 1 until matrix.rows) {
      if (scaledMagnitude(row, step) > scaledMagnitude(pivot, step)) pivot = row
    }
    // The chosen pivot can be zero only when every candidate in the column is zero, which makes
    // the matrix singular.
    if (a[pivot][step] == 0.0) return 0.0
    if (pivot != step) {
      val swap = a[step]
      a[step] = a[pivot]
      a[pivot] = swap
      val scaleSwap = rowScale[step]
      rowScale[step] = rowScale[pivot]
      rowScale[pivot] = scaleSwap
      // Each row swap flips the sign of the determinant.
      determinant = -determinant
    }
    val pivotValue = a[step][step]
    // The pivot splits into a mantissa and a power-of-two exponent. The running product is then
    // renormalized, and decimalScale collects both exponents. For example, with determinant 1.5
    // and pivot 12, the mantissa 1.5 gives 2.25, which renormalizes to 1.125 with 3 + 1 added to
    // the exponent: 1.125·2⁴ = 18.
    val exponent = Math.getExponent(pivotValue)
    determinant = determinant * Math.scalb(pivotValue, -exponent)
    val determinantExponent = Math.getExponent(determinant)
    determinant = Math.scalb(determinant, -determinantExponent)
    decimalScale += exponent + determinantExponent
    for (row in step + 1 until matrix.rows) {
      val factor = a[row][step] / pivotValue
      for (column in step + 1 until matrix.rows) a[row][column] -= a[step][column] * factor
    }
  }
  // Overflow to infinity or underflow to zero can happen only here, at the final scaling.
  return Math.scalb(determinant, decimalScale)
}

internal fun matrixPower(
  matrix: NumericMatrix,
  exponent: Int,
  line: Int,
  column: Int,
): NumericMatrix {
  if (matrix.rows != matrix.columns) {
    throw MatlabExecutionException.runtime("矩阵幂要求方阵", "Matrix must be square", line, column)
  }
  // Taking the absolute value on a Long keeps Int.MIN_VALUE positive.
  var remaining = kotlin.math.abs(exponent.toLong())
  var base = if (exponent < 0) inverse(matrix, line, column) else matrix
  val identityData = DoubleArray(matrix.data.size)
  repeat(matrix.rows) { identityData[it * matrix.rows + it] = 1.0 }
  // With exponent 0, the loop never runs and the identity is returned.
  var result = NumericMatrix(matrix.rows, matrix.rows, identityData)
  // Exponentiation by squaring.
  while (remaining > 0) {
    // For exponent 5 (binary 101), result becomes base, base is squared twice to reach base⁴, and
    // result becomes base·base⁴.
    if (remaining and 1L == 1L) result = multiply(result, base, line, column)
    remaining = remaining shr 1
    // This skips a squaring after the last bit, where it would not be used.
    if (remaining > 0) base = multiply(base, base, line, column)
  }
  return result
}
