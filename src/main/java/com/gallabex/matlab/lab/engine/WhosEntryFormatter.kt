/*
 * Builds one line of a whos-style listing for a single workspace variable. The size and class text
 * depend on the kind of MatlabValue the variable holds.
 */
package com.gallabex.matlab.lab.engine

internal object WhosEntryFormatter : (Map.Entry<String, MatlabValue>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, MatlabValue>): CharSequence {
        val (name, value) = entry
        // Produces tab-separated name, size and class. For example, x holding a 2×3 logical matrix
        // gives "x\t2×3\tlogical".
        val description = when (value) {
            is MatlabValue.Numeric -> "${value.matrix.rows}×${value.matrix.columns}\t" +
                when {
                    // Logical is tested first, so a logical matrix is never shown as complex.
                    value.matrix.isLogical -> "logical"
                    value.matrix.isComplex -> "double (complex)"
                    else -> "double"
                }
            is MatlabValue.Text -> "1×${value.text.length}\tchar"
            is MatlabValue.Function -> "1×1\tfunction_handle"
            MatlabValue.Empty -> "0×0\t[]"
        }
        return "$name\t$description"
    }
}
