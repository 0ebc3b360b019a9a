/*
 * Lists the marker shapes a series can show.
 */
package com.gallabex.matlab.lab.engine

enum class PlotMarker {
    CIRCLE,
    POINT,
    PLUS,
    CROSS,
    STAR,
    SQUARE,
    DIAMOND,
    TRIANGLE_UP,
    TRIANGLE_DOWN,
    TRIANGLE_LEFT,
    TRIANGLE_RIGHT,
}
