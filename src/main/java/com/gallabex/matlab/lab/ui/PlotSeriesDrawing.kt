/*
 * Draws one plot series onto an Android Canvas as a styled polyline and optional per-point
 * markers, with caller-supplied functions mapping data values to pixels. Line and marker passes
 * share one Paint, whose dash, fill and stroke settings are switched between them.
 * drawPlotLegendSample reuses drawPlotSeries with identity mappings, first for a short horizontal
 * line and then for a single centred marker. placePlotLegend tries four corner positions and keeps
 * the one whose box covers the fewest mapped data points.
 */
package com.gallabex.matlab.lab.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import com.gallabex.matlab.lab.engine.PlotLineStyle
import com.gallabex.matlab.lab.engine.PlotMarker
import com.gallabex.matlab.lab.engine.PlotSeries

internal fun drawPlotSeries(
    canvas: Canvas,
    series: PlotSeries,
    color: Int,
    strokeWidth: Float,
    mapX: (Double) -> Float,
    mapY: (Double) -> Float
) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.strokeWidth = strokeWidth
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        pathEffect = when (series.lineStyle) {
            // Dash lengths scale with strokeWidth, e.g. width 2 gives 12 px on and 8 px off.
            PlotLineStyle.DASHED -> DashPathEffect(
                floatArrayOf(strokeWidth * 6, strokeWidth * 4),
                0f
            )
            PlotLineStyle.DOTTED -> DashPathEffect(
                floatArrayOf(strokeWidth, strokeWidth * 3),
                0f
            )
            PlotLineStyle.DASH_DOT -> DashPathEffect(
                floatArrayOf(strokeWidth * 6, strokeWidth * 3, strokeWidth, strokeWidth * 3),
                0f
            )
            else -> null
        }
    }
    val path = Path()
    // Non-finite points break the line into separate segments.
    var open = false
    // series.y must hold at least as many entries as series.x, since it is read with the same
    // indices.
    series.x.indices.forEach { index ->
        val px = mapX(series.x[index])
        val py = mapY(series.y[index])
        if (px.isFinite() && py.isFinite()) {
            // After a gap the next finite point starts a new subpath with moveTo. E.g. mapped
            // points (0,0), NaN, (5,5), (6,6) give a lone moveTo, which draws nothing, then a line
            // from (5,5) to (6,6).
            if (open) path.lineTo(px, py) else path.moveTo(px, py)
            open = true
        } else {
            open = false
        }
    }
    // NONE only suppresses stroking the path; markers below are still drawn.
    if (series.lineStyle != PlotLineStyle.NONE) {
        canvas.drawPath(path, paint)
    }

    val marker = series.marker ?: return
    // Clears the dash pattern so marker outlines are solid.
    paint.pathEffect = null
    // Used as radius for CIRCLE and as half-width for the other shapes, e.g. strokeWidth 2 gives
    // 4.4 px.
    val size = strokeWidth * 2.2f
    series.x.indices.forEach { index ->
        val px = mapX(series.x[index])
        val py = mapY(series.y[index])
        // Skips non-finite points, the same rule the line pass uses.
        if (!px.isFinite() || !py.isFinite()) return@forEach
        when (marker) {
            PlotMarker.POINT -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(px, py, size / 2f, paint)
                // Restores STROKE because the same Paint draws every later marker.
                paint.style = Paint.Style.STROKE
            }
            PlotMarker.CIRCLE -> canvas.drawCircle(px, py, size, paint)
            PlotMarker.SQUARE -> canvas.drawRect(
                px - size,
                py - size,
                px + size,
                py + size,
                paint
            )
            // Vertex offsets are in units of size, and canvas y grows downward, so -1 on the
            // second axis points up.
            PlotMarker.DIAMOND -> drawAngledPolygon(
                canvas,
                px,
                py,
                size,
                paint,
                listOf(0f to -1f, 1f to 0f, 0f to 1f, -1f to 0f)
            )
            PlotMarker.TRIANGLE_UP -> drawAngledPolygon(
                canvas,
                px,
                py,
                size,
                paint,
                listOf(0f to -1f, 1f to 1f, -1f to 1f)
            )
            PlotMarker.TRIANGLE_DOWN -> drawAngledPolygon(
                canvas,
                px,
                py,
                size,
                paint,
                listOf(-1f to -1f, 1f to -1f, 0f to 1f)
            )
            PlotMarker.TRIANGLE_LEFT -> drawAngledPolygon(
                canvas,
                px,
                py,
                size,
                paint,
                listOf(-1f to 0f, 1f to -1f, 1f to 1f)
            )
            PlotMarker.TRIANGLE_RIGHT -> drawAngledPolygon(
                canvas,
                px,
                py,
                size,
                paint,
                listOf(1f to 0f, -1f to 1f, -1f to -1f)
            )
            PlotMarker.PLUS -> drawPlus(canvas, px, py, size, paint)
            PlotMarker.CROSS -> drawCross(canvas, px, py, size, paint)
            // Overlays the plus and the cross, giving eight spokes.
            PlotMarker.STAR -> {
                drawPlus(canvas, px, py, size, paint)
                drawCross(canvas, px, py, size, paint)
            }
        }
    }
}

private fun drawPlus(canvas: Canvas, x: Float, y: Float, size: Float, paint: Paint) {
    canvas.drawLine(x - size, y, x + size, y, paint)
    canvas.drawLine(x, y - size, x, y + size, paint)
}

private fun drawCross(canvas: Canvas, x: Float, y: Float, size: Float, paint: Paint) {
    canvas.drawLine(x - size, y - size, x + size, y + size, paint)
    canvas.drawLine(x - size, y + size, x + size, y - size, paint)
}

private fun drawAngledPolygon(
    canvas: Canvas,
    x: Float,
    y: Float,
    size: Float,
    paint: Paint,
    points: List<Pair<Float, Float>>
) {
    // Each vertex is the centre plus its offset times size; close() joins the last vertex back to
    // the first.
    val path = Path()
    points.forEachIndexed { index, point ->
        val px = x + point.first * size
        val py = y + point.second * size
        if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    canvas.drawPath(path, paint)
}

internal fun drawPlotLegendSample(
    canvas: Canvas,
    series: PlotSeries,
    color: Int,
    strokeWidth: Float,
    left: Float,
    right: Float,
    y: Float
) {
    // Coordinates are already pixels, so the mappings only convert to Float; the marker is removed
    // so this pass draws just the line from left to right.
    drawPlotSeries(
        canvas = canvas,
        series = series.copy(
            x = listOf(left.toDouble(), right.toDouble()),
            y = listOf(y.toDouble(), y.toDouble()),
            marker = null
        ),
        color = color,
        strokeWidth = strokeWidth,
        mapX = { it.toFloat() },
        mapY = { it.toFloat() }
    )
    // The second pass draws one marker at the midpoint, with the line turned off.
    if (series.marker != null) {
        drawPlotSeries(
            canvas = canvas,
            series = series.copy(
                x = listOf(((left + right) / 2f).toDouble()),
                y = listOf(y.toDouble()),
                lineStyle = PlotLineStyle.NONE
            ),
            color = color,
            strokeWidth = strokeWidth,
            mapX = { it.toFloat() },
            mapY = { it.toFloat() }
        )
    }
}

/**
 * Returns the top-left corner of the chosen legend box.
 */
internal fun placePlotLegend(
    series: List<PlotSeries>,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    width: Float,
    height: Float,
    margin: Float,
    mapX: (Double) -> Float,
    mapY: (Double) -> Float
): Pair<Float, Float> {
    // Candidates are top-right, top-left, bottom-right and bottom-left; minBy keeps the first
    // lowest cost, so ties, including no series at all, pick top-right.
    val candidates = listOf(
        right - width - margin to top + margin,
        left + margin to top + margin,
        right - width - margin to bottom - height - margin,
        left + margin to bottom - height - margin
    )

    // Points of series with markers weigh more than plain line points.
    fun overlapCost(legendLeft: Float, legendTop: Float): Int = series.sumOf { item ->
        var overlapped = 0
        item.x.indices.forEach { index ->
            val px = mapX(item.x[index])
            val py = mapY(item.y[index])
            // A point counts when it lies inside the legend box widened by margin on every side.
            if (
                px.isFinite() &&
                py.isFinite() &&
                px in (legendLeft - margin)..(legendLeft + width + margin) &&
                py in (legendTop - margin)..(legendTop + height + margin)
            ) {
                overlapped++
            }
        }
        // E.g. 3 covered marker points cost 12, more than 10 covered plain-line points.
        overlapped * if (item.marker == null) 1 else 4
    }

    return candidates.minBy { overlapCost(it.first, it.second) }
}
