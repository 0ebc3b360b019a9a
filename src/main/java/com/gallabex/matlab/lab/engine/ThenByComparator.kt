package com.gallabex.matlab.lab.engine

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ThenByComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(idx1: T, idx2: T): Int {
        val c1 = thenBy.compare(idx1, idx2)
        // Ties fall back to the index itself, so equal values keep index order.
        return if (c1 == 0) compareValues(
            (idx1 as Number).toInt(),
            (idx2 as Number).toInt(),
        ) else c1
    }
}
