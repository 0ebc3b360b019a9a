/*
 * Turns a data x value into a canvas float by calling mapPoint with y pinned at bounds.yMin and
 * keeping only the x.
 */
package com.gallabex.matlab.lab.ui

private class InteractivePlotXScreen(
    private val bounds: PlotBounds,
    private val left: Float,
    private val visible: PlotBounds,
    private val right: Float,
    private val bottom: Float,
    private val top: Float
) : (Double) -> Float {
    override fun invoke(value: Double): Float {
        return mapPoint(
            left,
            right,
            top,
            bottom,
            visible,
            value,
            bounds.yMin,
        ).x
    }
}
