/*
 * The x and y data and styling of one plotted line; only name can change.
 */
package com.gallabex.matlab.lab.engine

internal data class MutableSeries(
    var name: String? = null,
    val x: List<Double>,
    val y: List<Double>,
    val color: String? = null,
    val lineStyle: PlotLineStyle = PlotLineStyle.SOLID,
    val marker: PlotMarker? = null,
)
