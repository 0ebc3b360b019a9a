/*
 * Holds one plotted series: paired x and y values with optional name, color, line style and
 * marker. Construction fails when x and y differ in length.
 */
package com.gallabex.matlab.lab.engine

data class PlotSeries(
    val name: String? = null,
    val x: List<Double>,
    val y: List<Double>,
    val color: String? = null,
    val lineStyle: PlotLineStyle = PlotLineStyle.SOLID,
    val marker: PlotMarker? = null,
) {
    init {
        require(x.size == y.size) { "绘图序列的 x/y 点数量必须一致" }
    }
}
