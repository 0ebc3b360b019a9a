/*
 * Optional axes settings for a plot: title, axis labels, grid visibility and axis limits, all
 * unset and grid hidden by default.
 */
package com.gallabex.matlab.lab.engine

import kotlin.ranges.ClosedFloatingPointRange

data class AxesSpec(
    val title: String? = null,
    val xLabel: String? = null,
    val yLabel: String? = null,
    val gridVisible: Boolean = false,
    val xLimits: ClosedFloatingPointRange<Double>? = null,
    val yLimits: ClosedFloatingPointRange<Double>? = null
)
