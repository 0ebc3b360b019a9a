/*
 * Chooses round-valued axis ticks, formats their labels and shifts plot bounds for zoom and pan.
 * plotAxisTicks picks a step of 1, 2, 2.5, 5 or 10 times a power of ten, at or above a fifth of
 * the span. formatPlotTick sets label precision from the gap between those ticks.
 */
package com.gallabex.matlab.lab.ui

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

internal fun plotAxisTicks(minimum: Double, maximum: Double): List<Double> {
    val span = maximum - minimum
    // Reversed, equal or non-finite limits yield no ticks.
    if (!minimum.isFinite() || !maximum.isFinite() || !span.isFinite() || span <= 0) return emptyList()
    // 约 5 个间隔，刻度取“下界+k×步长”。
    val magnitude = floor(log10(span / 5.0))
    val scale = 10.0.pow(magnitude)
    if (scale == 0.0 || !scale.isFinite()) return listOf(minimum, maximum).distinct()
    // For example, 0 to 7 gives span/5 = 1.4 and scale 1, so the step is 2 and the ticks are 0, 2,
    // 4 and 6.
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0)
        .firstOrNull { it >= (span / 5.0) / scale - 1e-12 }
        ?.times(scale) ?: (10.0 * scale)
    val first = ceil(minimum / step - 1e-10) * step
    // 每条刻度都是 first + k * step。
    return List(8) { first + it * step }
        .map { if (abs(it) <= step * 1e-10) 0.0 else it }
        .filter { it >= minimum - step * 1e-10 && it <= maximum + step * 1e-10 }
        .distinct()
        .ifEmpty { listOf(minimum, maximum).distinct() }
}

internal fun formatPlotTick(value: Double, ticks: List<Double>): String {
    if (value == 0.0) return "0"
    val spacing = ticks.zipWithNext { a, b -> b - a }.filter { it > 0 }.minOrNull()
        ?: abs(value)
    // For example, 0.0005 with spacing 0.0001 gives 2 digits; %.1e prints 5.0e-04, which is
    // returned as 5e-4.
    if (abs(value) >= 1e6 || abs(value) < 1e-3) {
        val significantDigits = (floor(log10(abs(value))) - floor(log10(spacing)) + 2)
            .toInt().coerceIn(2, 16)
        val parts = String.format(Locale.US, "%.${significantDigits - 1}e", value)
            .split('e')
        return parts[0].trimEnd('0').trimEnd('.') + "e" + parts[1].toInt()
    }
    // Spacing 0.25 gives 2 decimals, so 0.75 prints as 0.75.
    val decimalDigits = (1 - floor(log10(spacing))).toInt().coerceIn(0, 14)
    return BigDecimal.valueOf(value).setScale(decimalDigits, RoundingMode.HALF_UP)
        .stripTrailingZeros().toPlainString()
}

/**
 * Shrinks each span by zoom around its center, then shifts it by pan measured in visible spans; y
 * adds pan where x subtracts it. Bounds 0..10 with zoom 2 and no pan give 2.5..7.5.
 */
internal fun visiblePlotBounds(bounds: PlotBounds, zoom: Double, panX: Double, panY: Double): PlotBounds {
    val spanX = bounds.xSpan / zoom
    val spanY = bounds.ySpan / zoom
    val minX = bounds.xMin + (bounds.xSpan - spanX) / 2 - panX * spanX
    val minY = bounds.yMin + (bounds.ySpan - spanY) / 2 + panY * spanY
    return PlotBounds(minX, minX + spanX, minY, minY + spanY)
}
