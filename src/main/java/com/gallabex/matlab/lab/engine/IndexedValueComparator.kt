/*
 * Orders indices by their values: ascending for "ascend", and descending for any other direction
 * by comparing negated values. NaN sorts last either way, because its negation is still NaN.
 */
package com.gallabex.matlab.lab.engine

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class IndexedValueComparator(
    private val direction: String,
    private val values: DoubleArray,
) : Comparator<Int> {
    override fun compare(idx1: Int, idx2: Int): Int {
        val k1 = if (direction == "ascend") values[idx1] else -values[idx1]
        val k2 = if (direction == "ascend") values[idx2] else -values[idx2]
        return compareValues(k1, k2)
    }
}
