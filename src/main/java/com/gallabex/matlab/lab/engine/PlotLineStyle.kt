/*
 * Lists the line styles for a series, NONE included.
 */
package com.gallabex.matlab.lab.engine

enum class PlotLineStyle {
    SOLID,
    DASHED,
    DOTTED,
    DASH_DOT,
    NONE,
}
