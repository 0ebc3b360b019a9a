/*
 * Holds plot state that callers change in place and then turn into an immutable PlotSpec with
 * toSpec. Each MutableSeries becomes a PlotSeries, and title, labels, grid and limits are grouped
 * into an AxesSpec.
 */
package com.gallabex.matlab.lab.engine

import java.util.UUID

internal data class MutablePlot(
    val id: String = "embedded-${UUID.randomUUID()}",
    val number: Int = 1,
    val series: MutableList<MutableSeries> = mutableListOf(),
    var title: String? = null,
    var xLabel: String? = null,
    var yLabel: String? = null,
    var gridVisible: Boolean = false,
    var xLimits: ClosedFloatingPointRange<Double>? = null,
    var yLimits: ClosedFloatingPointRange<Double>? = null,
    var legendVisible: Boolean = false,
    var autoLimits: Boolean = false,
    var held: Boolean = false,
) {
    /**
     * number, autoLimits and held are not passed into the spec, and each series name is read at
     * call time, so renaming a series afterwards does not change a spec already built.
     */
    fun toSpec(): PlotSpec {
        return PlotSpec(
            id = id,
            series = series.map { item ->
                PlotSeries(
                    name = item.name,
                    x = item.x,
                    y = item.y,
                    color = item.color,
                    lineStyle = item.lineStyle,
                    marker = item.marker,
                )
            },
            axes = AxesSpec(
                title = title,
                xLabel = xLabel,
                yLabel = yLabel,
                gridVisible = gridVisible,
                xLimits = xLimits,
                yLimits = yLimits,
            ),
            legendVisible = legendVisible,
        )
    }
}
