/*
 * Holds a dense numeric matrix stored row by row, with an optional parallel imaginary array and a
 * logical flag. The init block checks shape, sizes and flags on every construction, including each
 * copy call. Elements are read by (row, column) through get, or by column-major linear index
 * through linearValue, which maps that order onto the row-major storage; fromColumnMajor maps the
 * other way when building. imaginaryAt and complexAt take a storage index, not a column-major one.
 */
package com.gallabex.matlab.lab.engine

data class NumericMatrix(
    val rows: Int,
    val columns: Int,
    val data: DoubleArray,
    val isLogical: Boolean = false,
    val imaginary: DoubleArray? = null,
) {
    init {
        require(rows >= 0 && columns >= 0)
        // A 2-by-3 matrix must get exactly 6 values.
        require(rows * columns == data.size)
        require(imaginary == null || imaginary.size == data.size)
        // A logical matrix can never carry an imaginary part.
        require(!isLogical || imaginary == null)
        require(data.size <= 1_000_000) { "Matrix element limit exceeded" }
    }

    operator fun get(
        row: Int,
        column: Int,
    ): Double = data[row * columns + column]

    val isComplex: Boolean
        get() = imaginary != null

    /**
     * Returns 0.0 for a real matrix, so callers can treat any matrix as complex.
     */
    fun imaginaryAt(index: Int): Double = imaginary?.get(index) ?: 0.0

    fun complexAt(index: Int): ComplexNumber = ComplexNumber(data[index], imaginaryAt(index))

    fun realPart(): NumericMatrix = copy(isLogical = false, imaginary = null)

    /**
     * A real matrix yields a zero-filled array of the same size.
     */
    fun imaginaryPart(): NumericMatrix =
        copy(data = imaginary ?: DoubleArray(data.size), isLogical = false, imaginary = null)

    fun requireReal(
        line: Int,
        column: Int,
        operation: String,
    ): NumericMatrix {
        // Throws with a Chinese message and an English one, both naming the operation; a real
        // matrix is returned unchanged.
        if (isComplex) {
            throw MatlabExecutionException.runtime(
                "$operation 的此用法暂不支持复数输入；可明确使用 real、imag 或 abs 提取需要的数据",
                "Unsupported complex input for $operation",
                line = line,
                column = column,
            )
        }
        return this
    }

    fun scalar(): Double {
        require(rows == 1 && columns == 1)
        return data[0]
    }

    val isScalar: Boolean
        get() = rows == 1 && columns == 1

    val isVector: Boolean
        get() = rows == 1 || columns == 1

    fun asList(): List<Double> = data.toList()

    /**
     * With rows=2 and columns=3, index 3 gives row 1, column 1, which is data[4].
     */
    fun linearValue(index: Int): Double {
        val row = index % rows
        val column = index / rows
        return this[row, column]
    }

    /**
     * Builds a column-major copy; for [[1,2],[3,4]] it returns 1,3,2,4.
     */
    fun columnMajorValues(): DoubleArray = DoubleArray(data.size) { linearValue(it) }

    companion object {
        fun scalar(value: Double, isLogical: Boolean = false): NumericMatrix =
            NumericMatrix(1, 1, doubleArrayOf(value), isLogical)

        fun row(values: DoubleArray): NumericMatrix = NumericMatrix(1, values.size, values)

        fun column(values: DoubleArray): NumericMatrix = NumericMatrix(values.size, 1, values)

        fun fromColumnMajor(
            rows: Int,
            columns: Int,
            values: DoubleArray,
            isLogical: Boolean = false,
        ): NumericMatrix {
            // Multiplies as Long so the size check itself cannot overflow Int.
            require(rows.toLong() * columns == values.size.toLong())
            val rowMajor = DoubleArray(values.size)
            for (index in values.indices) {
                val row = index % rows
                val column = index / rows
                // With rows=2 and columns=3, value index 1 is row 1, column 0 and lands in
                // rowMajor[3].
                rowMajor[row * columns + column] = values[index]
            }
            return NumericMatrix(rows, columns, rowMajor, isLogical)
        }
    }
}
