/*
 * Holds the plot list and a selected index; the index is clamped into range, so it picks the
 * nearest end plot, or null when the list is empty.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.PlotSpec

data class PlotState(
    val plots: List<PlotSpec> = emptyList(),
    val selectedIndex: Int = 0,
) {
    val selectedPlot: PlotSpec?
        get() = plots.getOrNull(selectedIndex.coerceIn(0, plots.lastIndex.coerceAtLeast(0)))
}
