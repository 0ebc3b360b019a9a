/*
 * Keeps the first 16 series of a plot and thins any series over 5,000 points to every stride-th
 * point, always keeping the last point.
 */
package com.gallabex.matlab.lab.engine

import kotlin.math.ceil

object PlotDownsampler {
    const val MAX_SERIES: Int = 16
    const val MAX_POINTS_PER_SERIES: Int = 5_000

    fun limit(plot: PlotSpec): PlotSpec = plot.copy(
        series = plot.series.take(MAX_SERIES).map { series ->
            if (series.x.size <= MAX_POINTS_PER_SERIES) {
                series
            } else {
                // With 12,000 points, stride = ceil(2.4) = 3. This keeps indices 0, 3, …, 11997,
                // and then 11999 is appended.
                val stride = ceil(series.x.size.toDouble() / MAX_POINTS_PER_SERIES).toInt()
                val indices = (series.x.indices step stride).toMutableList()
                val finalIndex = series.x.lastIndex
                // Adds the final point when the stride skipped it, so the end of the series stays
                // visible.
                if (finalIndex >= 0 && (indices.isEmpty() || indices.last() != finalIndex)) {
                    indices += finalIndex
                }
                series.copy(
                    x = indices.map(series.x::get),
                    y = indices.map(series.y::get),
                )
            }
        },
    )
}
