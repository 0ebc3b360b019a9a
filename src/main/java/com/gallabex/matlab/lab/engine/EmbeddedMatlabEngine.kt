package com.gallabex.matlab.lab.engine

import kotlin.Pair

/**
 * An explicit colour letter wins, tested in r,g,b,c,m,y,k,w order rather than by position.
 * Otherwise the colour cycles through six defaults by index.
 */
private fun styleColor(style: String?, index: Int): String =
    when {
        style?.contains('r') == true -> "#D62728"
        style?.contains('g') == true -> "#2CA02C"
        style?.contains('b') == true -> "#0072BD"
        style?.contains('c') == true -> "#17BECF"
        style?.contains('m') == true -> "#E377C2"
        style?.contains('y') == true -> "#BCBD22"
        style?.contains('k') == true -> "#202124"
        style?.contains('w') == true -> "#FFFFFF"
        else -> listOf("#0072BD", "#D95319", "#EDB120", "#7E2F8E", "#77AC30", "#4DBEEE")[index % 6]
    }

private fun parsePlotStyle(
    style: String?,
    line: Int,
    column: Int
): Pair<PlotLineStyle, PlotMarker?> {
    if (style == null) return PlotLineStyle.SOLID to null
    var remaining: String = style
    // "--" and "-." are tested before "-" so their dash is not read as solid. Only one line-style
    // token is removed.
    val lineStyleEntry = listOf(
        "--" to PlotLineStyle.DASHED,
        "-." to PlotLineStyle.DASH_DOT,
        ":" to PlotLineStyle.DOTTED,
        "-" to PlotLineStyle.SOLID
    ).firstOrNull { (token, _) -> remaining.contains(token) }
    lineStyleEntry?.let { (token, _) -> remaining = remaining.replaceFirst(token, "") }
    val markerMap = mapOf(
        'o' to PlotMarker.CIRCLE,
        '.' to PlotMarker.POINT,
        '+' to PlotMarker.PLUS,
        'x' to PlotMarker.CROSS,
        '*' to PlotMarker.STAR,
        's' to PlotMarker.SQUARE,
        'd' to PlotMarker.DIAMOND,
        '^' to PlotMarker.TRIANGLE_UP,
        'v' to PlotMarker.TRIANGLE_DOWN,
        '<' to PlotMarker.TRIANGLE_LEFT,
        '>' to PlotMarker.TRIANGLE_RIGHT
    )
    val marker = remaining.firstOrNull { markerMap.containsKey(it) }
    marker?.let { remaining = remaining.replaceFirst(it.toString(), "") }
    val color = remaining.firstOrNull { it in "rgbcmykw" }
    color?.let { remaining = remaining.replaceFirst(it.toString(), "") }
    // Leftover characters mean an unknown or repeated token. An empty style is also rejected.
    if (remaining.isNotEmpty() || style.isEmpty()) {
        throw MatlabExecutionException.runtime(
            "不支持绘图样式 $style，请使用颜色、线型和常用标记，例如 b--o",
            "Unsupported plot style '$style'",
            line,
            column
        )
    }
    // A marker with no line style draws markers only. For example, "o" gives NONE and CIRCLE, and
    // "b--o" gives DASHED and CIRCLE.
    return (lineStyleEntry?.second
        ?: if (marker != null) PlotLineStyle.NONE else PlotLineStyle.SOLID) to marker?.let { markerMap[it] }
}
