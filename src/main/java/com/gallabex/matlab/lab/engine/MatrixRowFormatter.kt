/*
 * Turns one row of a NumericMatrix into text by asking the interpreter to format each cell, then
 * joining the cells from left to right.
 */
package com.gallabex.matlab.lab.engine

internal class MatrixRowFormatter(
    private val matrix: NumericMatrix,
    private val interpreter: MatlabSubsetInterpreter,
) : (Int) -> CharSequence {
    /**
     * Renders one row. Column indices start at 0, and cells are joined by two spaces.
     */
    override fun invoke(row: Int): CharSequence =
        (0 until matrix.columns).joinToString("  ") { column -> interpreter.formatElement(matrix, row, column) }

}
