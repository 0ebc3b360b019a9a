/*
 * Turns a series' y values into a lazy sequence.
 */
package com.gallabex.matlab.lab.ui

import com.gallabex.matlab.lab.engine.PlotSeries

private object AllYValues : (PlotSeries) -> Sequence<Double> {
    override fun invoke(it: PlotSeries): Sequence<Double> = it.y.asSequence()
}
