package com.gallabex.matlab.lab.engine

import java.util.Comparator
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref

/**
 * Sorts indexes by values[index]; any direction except "ascend" negates keys to sort descending.
 */
internal class IndexedValueComparator<T>(
    private val direction: Ref.ObjectRef<String>,
    private val values: DoubleArray,
) : Comparator<T> {
    override fun compare(idx1: T, idx2: T): Int {
        val a1 = (idx1 as Number).toInt()
        val k1 = if (direction.element == "ascend") values[a1] else -values[a1]
        val a2 = (idx2 as Number).toInt()
        val k2 = if (direction.element == "ascend") values[a2] else -values[a2]
        // Negated NaN is still NaN, so NaN sorts last in both directions.
        return compareValues(k1, k2)
    }
}
