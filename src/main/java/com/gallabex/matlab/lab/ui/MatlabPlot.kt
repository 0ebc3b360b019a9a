/*
 * Renders plot specifications as an interactive chart on a Compose Canvas, with a plot selector,
 * action buttons and an accessibility summary. MatlabPlotPanel picks the selected plot from
 * PlotState and passes it, together with a reset counter, to InteractivePlot. InteractivePlot
 * works out the data bounds once per plot and keeps pinch-zoom and pan state keyed on the plot id
 * and that counter. On each frame it turns the gesture state into visible bounds, maps data to
 * pixels with mapPoint, and draws grid, axes, ticks, clipped series, titles and legend. Series
 * colours come from resolveSeriesColor, which switches palettes when the surface is dark.
 */
package com.gallabex.matlab.lab.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallabex.matlab.lab.engine.PlotSpec
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Light-surface fallback palette, indexed by series position modulo its size when a series has no
 * parsable colour of its own.
 */
private val DefaultSeriesColors = listOf(
    Color(0xFF0072BD),
    Color(0xFFD95319),
    Color(0xFF77AC30),
    Color(0xFF7E2F8E),
    Color(0xFFEDB120),
    Color(0xFF4DBEEE),
    Color(0xFFA2142F),
)

/**
 * Uppercase hex strings compared against a series' colour string; the matching index selects the
 * same position in DarkSeriesColors, so the order of the two lists has to stay aligned.
 */
private val DefaultSeriesColorHex = listOf(
    "#0072BD",
    "#D95319",
    "#77AC30",
    "#7E2F8E",
    "#EDB120",
    "#4DBEEE",
    "#A2142F",
)

/**
 * Palette used when the surface luminance is below .5, both as the index fallback and as the
 * replacement for a colour that matches DefaultSeriesColorHex.
 */
private val DarkSeriesColors = listOf(
    Color(0xFF6EA8FF),
    Color(0xFFFF9B66),
    Color(0xFF8ADB68),
    Color(0xFFD094E8),
    Color(0xFFFFD166),
    Color(0xFF62D3E8),
    Color(0xFFFF8A9A),
)

/**
 * Shows a plot selector when there is more than one plot, then either a placeholder or an action
 * row above the interactive chart; selection, full screen and export are reported through the
 * callbacks, and only the view reset is handled here.
 */
@Composable
fun MatlabPlotPanel(
    state: PlotState,
    onSelectPlot: (Int) -> Unit,
    onFullScreen: () -> Unit,
    onExport: (PlotSpec) -> Unit,
    modifier: Modifier = Modifier,
    showFullScreenAction: Boolean = true,
) {
    val plot = state.selectedPlot
    Column(modifier = modifier) {
        // With a single plot there is nothing to choose, so the selector row is skipped; the
        // selected entry is marked by a trailing check mark.
        if (state.plots.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                state.plots.forEachIndexed { index, _ ->
                    OutlinedButton(
                        onClick = { onSelectPlot(index) },
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        Text(if (index == state.selectedIndex) "图 ${index + 1} ✓" else "图 ${index + 1}")
                    }
                }
            }
        }
        // A null selection shows only the placeholder, with no action buttons.
        if (plot == null) {
            EmptyPlot(Modifier.fillMaxSize())
        } else {
            // Bumping the token discards the current zoom/pan of the plot.
            val resetToken = remember(plot.id) { mutableStateOf(0) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { resetToken.value += 1 },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) { Text("重置视图") }
                // The full-screen button is optional, so a caller can leave it out of the panel.
                if (showFullScreenAction) {
                    OutlinedButton(
                        onClick = onFullScreen,
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) { Text("全屏查看") }
                }
                // Export hands the currently selected PlotSpec to the caller unchanged.
                OutlinedButton(
                    onClick = { onExport(plot) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) { Text("导出") }
            }
            // Crossfade animates whenever the PlotSpec value changes. The reset counter is read
            // inside, so a bump recomposes InteractivePlot with new remember keys and a fresh zoom
            // and pan.
            Crossfade(
                targetState = plot,
            ) { selectedPlot ->
                InteractivePlot(
                    plot = selectedPlot,
                    resetToken = resetToken.value,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                )
            }
        }
    }
}

/**
 * Placeholder shown while no plot is selected; it tells the user to run plot(x, y).
 */
@Composable
private fun EmptyPlot(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("还没有绘图", style = MaterialTheme.typography.titleMedium)
            Text("运行 plot(x, y) 后，图形会在这里用原生 Canvas 绘制", modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Draws one plot with pinch-zoom and pan. Gesture state lives in zoom and pan, and a change of
 * plot id or resetToken discards it. Each frame derives visible bounds from the precomputed data
 * bounds, then draws grid, axes, tick labels, clipped series, titles and an optional legend.
 */
@Composable
fun InteractivePlot(plot: PlotSpec, resetToken: Int, modifier: Modifier = Modifier) {
    // Zoom is a multiplier starting at 1 and pan an accumulated pixel offset; keying on plot id
    // and resetToken returns both to defaults.
    val zoom = remember(plot.id, resetToken) { mutableStateOf(1f) }
    val pan = remember(plot.id, resetToken) { mutableStateOf(Offset.Zero) }
    val axisColor = MaterialTheme.colorScheme.onSurface
    val lineColor = MaterialTheme.colorScheme.outline.copy(alpha = .22f)
    val backgroundColor = MaterialTheme.colorScheme.surface
    // The same luminance test picks the dark palette and turns on the hex-to-dark colour swap and
    // the dark legend background.
    val seriesPalette = if (backgroundColor.luminance() < .5f) DarkSeriesColors else DefaultSeriesColors
    val useSeriesColorOverrides = backgroundColor.luminance() < .5f
    // Bounds depend only on the plot, so gestures do not rescan the data.
    val bounds = remember(plot) { calculateBounds(plot) }
    val contentDescription = remember(plot) { describePlot(plot) }
    val density = LocalDensity.current
    val axisTextPx = with(density) { 12.sp.toPx() }
    val titleTextPx = with(density) { 15.sp.toPx() }
    val axisLabelTextPx = with(density) { 12.sp.toPx() }
    // Insets grow with the font scale so tick labels keep fitting, but only up to a point.
    val fontScale = density.fontScale.coerceIn(1f, 1.6f)
    Canvas(
        modifier = modifier
            .background(backgroundColor)
            .semantics { this.contentDescription = contentDescription }
            .pointerInput(plot.id, resetToken) {
                // Zoom changes multiply and pan changes add up in pixels; this handler applies no
                // limits.
                detectTransformGestures(panZoomLock = false) { _, panChange, zoomChange, _ ->
                zoom.value = zoom.value * zoomChange
                pan.value = pan.value + panChange
                }
            },
    ) {
        // Insets scale with the clamped font scale; at font scale 2.0 the left inset is 58dp × 1.6
        // = 92.8dp.
        val left = 58.dp.toPx() * fontScale
        val right = size.width - 20.dp.toPx()
        val top = 30.dp.toPx() * fontScale
        val bottom = size.height - 48.dp.toPx() * fontScale
        // When the canvas is smaller than the insets there is no plot area, and nothing is drawn.
        if (right <= left || bottom <= top) return@Canvas
        // Pan is passed as a fraction of the plot area, so a 100 px drag across a 400 px wide area
        // becomes 0.25.
        val visibleBounds = visiblePlotBounds(
            bounds = bounds,
            zoom = zoom.value.toDouble(),
            panX = (pan.value.x / (right - left)).toDouble(),
            panY = (pan.value.y / (bottom - top)).toDouble(),
        )
        // Ticks come from the visible range rather than the data range, so they follow zoom and
        // pan.
        val xTicks = plotAxisTicks(visibleBounds.xMin, visibleBounds.xMax)
        val yTicks = plotAxisTicks(visibleBounds.yMin, visibleBounds.yMax)
        // For a vertical grid line only the x position matters, so the y argument is just
        // visibleBounds.yMin, and the reverse holds for horizontal lines.
        if (plot.axes.gridVisible) {
            xTicks.forEach { x ->
                val pos = mapPoint(left, right, top, bottom, visibleBounds, x, visibleBounds.yMin)
                drawLine(lineColor, Offset(pos.x, top), Offset(pos.x, bottom), strokeWidth = 1.dp.toPx())
            }
            yTicks.forEach { y ->
                val pos = mapPoint(left, right, top, bottom, visibleBounds, visibleBounds.xMin, y)
                drawLine(lineColor, Offset(left, pos.y), Offset(right, pos.y), strokeWidth = 1.dp.toPx())
            }
        }
        // Axes are drawn along the bottom and left edges of the plot area, not through the data
        // origin.
        drawLine(axisColor, Offset(left, bottom), Offset(right, bottom), strokeWidth = 1.2f.dp.toPx())
        drawLine(axisColor, Offset(left, top), Offset(left, bottom), strokeWidth = 1.2f.dp.toPx())
        // All text goes through android Paint on the native canvas. labelPaint is reused, and its
        // alignment is changed before each group: centre for x ticks, right for y ticks, left for
        // legend rows.
        val nativeCanvas = drawContext.canvas.nativeCanvas
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = axisColor.toArgbCompat()
            textSize = axisTextPx
            textAlign = Paint.Align.CENTER
        }
        xTicks.forEach { x ->
            val pos = mapPoint(left, right, top, bottom, visibleBounds, x, visibleBounds.yMin)
            // Ascent is negative, so subtracting it places the top of the glyphs 4dp below the x
            // axis.
            nativeCanvas.drawText(formatPlotTick(x, xTicks), pos.x, bottom + 4.dp.toPx() - labelPaint.fontMetrics.ascent, labelPaint)
        }
        labelPaint.textAlign = Paint.Align.RIGHT
        yTicks.forEach { y ->
            val pos = mapPoint(left, right, top, bottom, visibleBounds, visibleBounds.xMin, y)
            nativeCanvas.drawText(
                formatPlotTick(y, yTicks),
                left - 8.dp.toPx(),
                pos.y - (labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2f,
                labelPaint,
            )
        }
        labelPaint.textAlign = Paint.Align.CENTER
        // Clipping to the plot area keeps zoomed or panned series from drawing over the tick
        // labels. The restore below removes the clip before the titles and the legend are drawn.
        nativeCanvas.save()
        nativeCanvas.clipRect(left, top, right, bottom)
        // Each series gets its own colour from resolveSeriesColor, falling back to its index in
        // the palette.
        plot.series.forEachIndexed { index, series ->
            drawPlotSeries(
                nativeCanvas,
                series,
                color = resolveSeriesColor(
                    value = series.color,
                    fallbackIndex = index,
                    darkSurface = useSeriesColorOverrides,
                    activePalette = seriesPalette,
                ).toArgbCompat(),
                strokeWidth = 2.dp.toPx(),
                mapX = { x -> mapPoint(left, right, top, bottom, visibleBounds, x, visibleBounds.yMin).x },
                mapY = { y -> mapPoint(left, right, top, bottom, visibleBounds, visibleBounds.xMin, y).y },
            )
        }
        nativeCanvas.restore()
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = axisColor.toArgbCompat()
            textSize = titleTextPx
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // The title sits in the top inset, with its baseline lifted by the descent so descenders
        // end 4dp above the plot area.
        plot.axes.title?.let { title ->
            nativeCanvas.drawText(title, (left + right) / 2f, top - 4.dp.toPx() - titlePaint.fontMetrics.descent, titlePaint)
        }
        val labelSizePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = axisColor.toArgbCompat()
            textSize = axisLabelTextPx
            textAlign = Paint.Align.CENTER
        }
        plot.axes.xLabel?.let { label ->
            nativeCanvas.drawText(label, (left + right) / 2f, size.height - 6.dp.toPx() - labelSizePaint.fontMetrics.descent, labelSizePaint)
        }
        // The y label is rotated -90° around its own anchor, and save/restore keeps the rotation
        // from affecting the legend.
        plot.axes.yLabel?.let { label ->
            nativeCanvas.save()
            val y = (top + bottom) / 2f
            nativeCanvas.rotate(-90f, 4.dp.toPx() - labelSizePaint.fontMetrics.ascent, y)
            nativeCanvas.drawText(label, 4.dp.toPx() - labelSizePaint.fontMetrics.ascent, y, labelSizePaint)
            nativeCanvas.restore()
        }
        if (plot.legendVisible) {
            val legendItems = plot.series.mapIndexed { index, series ->
                index to (series.name?.takeIf { it.isNotBlank() } ?: "曲线 ${index + 1}")
            }
            val legendPadding = 8.dp.toPx()
            val swatchWidth = 20.dp.toPx()
            val swatchGap = 8.dp.toPx()
            val maxLegendWidth = (right - left) * .65f
            // The longest name, measured at tick-label size, is capped so the whole legend fits
            // within 65% of the plot width. With a 300 px plot area the cap is 195 px minus the
            // swatch, gap and both paddings.
            val textWidth = (legendItems.maxOfOrNull { (_, name) -> labelPaint.measureText(name) } ?: 0f)
                .coerceAtMost(maxLegendWidth - swatchWidth - swatchGap - legendPadding * 2)
            // Rows are at least 18dp high even when the font is small.
            val rowHeight = max(18.dp.toPx(), labelPaint.fontMetrics.descent - labelPaint.fontMetrics.ascent + 4.dp.toPx())
            val legendWidth = swatchWidth + swatchGap + textWidth + legendPadding * 2
            val legendHeight = rowHeight * legendItems.size + legendPadding * 2
            // placePlotLegend is given the series, the plot area and the same data-to-pixel
            // mapping, and returns the legend's left and top corner as a pair.
            val legendPosition = placePlotLegend(
                series = plot.series,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                width = legendWidth,
                height = legendHeight,
                margin = legendPadding,
                mapX = { mapPoint(left, right, top, bottom, visibleBounds, it, visibleBounds.yMin).x },
                mapY = { mapPoint(left, right, top, bottom, visibleBounds, visibleBounds.xMin, it).y },
            )
            val legendLeft = legendPosition.first
            val legendTop = legendPosition.second
            val legendRight = legendLeft + legendWidth
            val legendBottom = legendTop + legendHeight
            val legendBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The dark-surface legend background is a fixed dark RGB colour; otherwise it is
                // white.
                color = if (useSeriesColorOverrides) android.graphics.Color.rgb(27, 33, 43) else android.graphics.Color.WHITE
            }
            nativeCanvas.drawRoundRect(
                legendLeft,
                legendTop,
                legendRight,
                legendBottom,
                6.dp.toPx(),
                6.dp.toPx(),
                legendBackground,
            )
            labelPaint.textAlign = Paint.Align.LEFT
            legendItems.forEachIndexed { legendIndex, (seriesIndex, name) ->
                val rowY = legendTop + legendPadding + rowHeight * (legendIndex + .5f)
                drawPlotLegendSample(
                    nativeCanvas,
                    plot.series[seriesIndex],
                    color = resolveSeriesColor(plot.series[seriesIndex].color, seriesIndex, useSeriesColorOverrides, seriesPalette).toArgbCompat(),
                    strokeWidth = 2.dp.toPx(),
                    left = legendLeft + legendPadding,
                    right = legendLeft + legendPadding + swatchWidth,
                    y = rowY,
                )
                // Names longer than the capped width end in an ellipsis, and the width passed is
                // at least 1 px.
                val ellipsized = TextUtils.ellipsize(name, TextPaint(labelPaint), textWidth.coerceAtLeast(1f), TextUtils.TruncateAt.END)
                nativeCanvas.drawText(
                    ellipsized.toString(),
                    legendLeft + legendPadding + swatchWidth + swatchGap,
                    rowY - (labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2f,
                    labelPaint,
                )
            }
        }
    }
}

// Maps a data point to canvas pixels; the y axis grows upwards from the bottom edge.
internal fun mapPoint(left: Float, right: Float, top: Float, bottom: Float, bounds: PlotBounds, x: Double, y: Double): Offset {
    // With xMin 0, xSpan 10, left 100 and right 500, x = 2.5 maps to 100 + 0.25 × 400 = 200 px.
    val px = left + ((x - bounds.xMin) / bounds.xSpan).toFloat() * (right - left)
    val py = bottom - ((y - bounds.yMin) / bounds.ySpan).toFloat() * (bottom - top)
    return Offset(px, py)
}

/**
 * Builds the spoken summary used as the canvas content description. Blank title, axis labels and
 * series names get placeholder text. Series fall back to a numbered label here, which differs from
 * the legend's fallback label.
 */
fun describePlot(plot: PlotSpec): String {
    val title = plot.axes.title?.takeIf { it.isNotBlank() } ?: "未命名图表"
    val xLabel = plot.axes.xLabel?.takeIf { it.isNotBlank() } ?: "未命名横轴"
    val yLabel = plot.axes.yLabel?.takeIf { it.isNotBlank() } ?: "未命名纵轴"
    // Only complete x/y pairs count, so a series with 5 x values and 3 y values adds 3 points.
    val pointCount = plot.series.sumOf { min(it.x.size, it.y.size) }
    val seriesNames = plot.series
        .mapIndexed { index, series -> series.name?.takeIf { it.isNotBlank() } ?: "序列 ${index + 1}" }
        .joinToString("、")
    return buildString {
        append(title)
        append("。横轴：")
        append(xLabel)
        append("；纵轴：")
        append(yLabel)
        append("。")
        append(plot.series.size)
        append(" 条数据序列，共 ")
        append(pointCount)
        append(" 个数据点：")
        append(seriesNames)
        append("。图表上方提供重置视图操作。")
    }
}

/**
 * Computes the full data bounds from finite values only, so NaN and infinities are ignored.
 * Explicit axis limits override the data, and with no finite data an axis falls back to 0..1.
 */
internal fun calculateBounds(plot: PlotSpec): PlotBounds {
    val xs = plot.series.asSequence().flatMap { it.x.asSequence() }.filter { it.isFinite() }.toList()
    val ys = plot.series.asSequence().flatMap { it.y.asSequence() }.filter { it.isFinite() }.toList()
    val hasExplicitXLimits = plot.axes.xLimits != null
    val hasExplicitYLimits = plot.axes.yLimits != null
    val hasMarkers = plot.series.any { it.marker != null }
    val rawXMin = plot.axes.xLimits?.start ?: xs.minOrNull() ?: 0.0
    val rawXMax = plot.axes.xLimits?.endInclusive ?: xs.maxOrNull() ?: 1.0
    val rawYMin = plot.axes.yLimits?.start ?: ys.minOrNull() ?: 0.0
    val rawYMax = plot.axes.yLimits?.endInclusive ?: ys.maxOrNull() ?: 1.0
    // Degenerate ranges get widened; markers get a margin so they aren't cut at the edges.
    val xPadding = if (hasExplicitXLimits) {
        0.0
    } else if (rawXMin == rawXMax) {
        // A single value is widened by 10% of its size, and by at least 1; a constant 50 becomes
        // 45..55 and a constant 0 becomes -1..1.
        max(abs(rawXMin) * .1, 1.0)
    } else if (hasMarkers) {
        (rawXMax - rawXMin) * .05
    } else {
        0.0
    }
    val yPadding = if (hasExplicitYLimits) {
        0.0
    } else if (rawYMin == rawYMax) {
        max(abs(rawYMin) * .1, 1.0)
    } else if (hasMarkers) {
        (rawYMax - rawYMin) * .05
    } else {
        0.0
    }
    return PlotBounds(
        xMin = rawXMin - xPadding,
        xMax = rawXMax + xPadding,
        yMin = rawYMin - yPadding,
        yMax = rawYMax + yPadding,
    )
}

/**
 * parseColor throws on strings it does not recognise; runCatching turns that into null, and a null
 * input also gives null.
 */
private fun parseSeriesColor(value: String?): Color? = runCatching {
    value?.let { Color(android.graphics.Color.parseColor(it)) }
}.getOrNull()

// On dark surfaces the default palette colors are swapped for their brighter counterparts.
private fun resolveSeriesColor(value: String?, fallbackIndex: Int, darkSurface: Boolean, activePalette: List<Color>): Color {
    // Uppercasing lets a lowercase hex string match the default list; a missing match (-1) becomes
    // null.
    val defaultIndex = value?.uppercase()?.let(DefaultSeriesColorHex::indexOf)?.takeIf { it >= 0 }
    // The swap to the dark counterpart happens only on dark surfaces; on light surfaces the
    // original string is parsed as given.
    if (darkSurface && defaultIndex != null) return DarkSeriesColors[defaultIndex % DarkSeriesColors.size]
    // Without a parsable colour, the palette repeats by index, so series 9 with 7 colours uses
    // entry 2.
    val color = parseSeriesColor(value) ?: activePalette[fallbackIndex % activePalette.size]
    return color
}

/**
 * Float channels in 0..1 are scaled to 0..255 with truncation, so 0.5 becomes 127.
 */
private fun Color.toArgbCompat(): Int = android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
