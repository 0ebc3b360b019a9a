/*
 * Wraps an index comparator and breaks its ties by ascending index, so equal keys keep their
 * original relative order.
 */
package com.gallabex.matlab.lab.engine

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ThenByComparator(private val thenBy: Comparator<Int>) : Comparator<Int> {
    override fun compare(idx1: Int, idx2: Int): Int {
        val c1 = thenBy.compare(idx1, idx2)
        return if (c1 == 0) compareValues(idx1, idx2) else c1
    }
}
