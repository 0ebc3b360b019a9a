/*
 * Describes one plot with its series and axes. It gets a random UUID id, and the legend is shown
 * by default only if some series has a non-blank name.
 */
package com.gallabex.matlab.lab.engine

import java.util.UUID

data class PlotSpec(
    val id: String = UUID.randomUUID().toString(),
    val series: List<PlotSeries>,
    val axes: AxesSpec = AxesSpec(),
    val legendVisible: Boolean = series.any { !it.name.isNullOrBlank() },
)
