/*
 * Holds a plot's x and y data ranges.
 */
package com.gallabex.matlab.lab.ui

internal data class PlotBounds(
    val xMin: Double,
    val xMax: Double,
    val yMin: Double,
    val yMax: Double
) {
    /**
     * Falls back to 1.0 for zero, NaN or infinite widths, e.g. xMin = xMax = 3 gives 1.0.
     */
    val xSpan: Double
        get() = (xMax - xMin).takeIf { it != 0.0 && it.isFinite() } ?: 1.0
    val ySpan: Double
        get() = (yMax - yMin).takeIf { it != 0.0 && it.isFinite() } ?: 1.0
}
