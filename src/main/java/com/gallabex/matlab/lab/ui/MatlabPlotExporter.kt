/*
 * Draws a PlotSpec into a 1600x1000 white bitmap and saves it as a PNG. It returns the saved
 * image's URI string wrapped in a Result. exportPng renders on the IO dispatcher, then picks
 * MediaStore storage on Android Q and newer, or the app's external Pictures folder on older
 * releases. Both save paths recycle the bitmap in a finally block, so it cannot be reused after
 * saving. Any exception from rendering or saving becomes a failed Result instead of propagating.
 */
package com.gallabex.matlab.lab.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextPaint
import android.text.TextUtils
import com.gallabex.matlab.lab.engine.PlotSpec
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MatlabPlotExporter {
    /**
     * Default palette indexed by series position modulo its seven entries, so an eighth series
     * reuses the first color.
     */
    private val EXPORT_COLORS = intArrayOf(Color.rgb(0, 114, 189), Color.rgb(217, 83, 25), Color.rgb(119, 172, 48), Color.rgb(126, 47, 142), Color.rgb(237, 177, 32), Color.rgb(77, 190, 238), Color.rgb(162, 20, 47))

    suspend fun exportPng(context: Context, plot: PlotSpec): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val bitmap = render(plot, 1600, 1000)
            // Locale.US keeps the timestamp digits ASCII whatever the device locale; the name has
            // one-second resolution.
            val name = "matlab_plot_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToMediaStore(context, bitmap, name)
            else saveToAppPictures(context, bitmap, name)
        }
    }

    private fun saveToMediaStore(context: Context, bitmap: Bitmap, name: String): String {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MATLAB实验室")
            // The pending flag keeps the entry hidden from other apps while bytes are written; it
            // is cleared only after a successful write.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建图片文件")
        try {
            // A false compress result makes check throw, and a null stream hits error; both reach
            // the catch below, which deletes the half-created entry before rethrowing.
            resolver.openOutputStream(uri)?.use { out -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) }
                ?: error("无法写入图片文件")
            values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); resolver.update(uri, values, null, null)
            return uri.toString()
        } catch (error: Throwable) { resolver.delete(uri, null, null); throw error } finally { bitmap.recycle() }
    }

    private fun saveToAppPictures(context: Context, bitmap: Bitmap, name: String): String {
        // mkdirs is harmless when the folder already exists; its result is not checked.
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MATLAB实验室").apply { mkdirs() }
        val file = File(directory, name)
        try {
            FileOutputStream(file).use { out -> check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) }
            return Uri.fromFile(file).toString()
        } finally { bitmap.recycle() }
    }

    private fun render(plot: PlotSpec, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val bounds = calculateBounds(plot)
        // Plot-area margins: with the 1600x1000 export this area spans x 120 to 1540 and y 90 to
        // 880.
        val left = 120f; val top = 90f; val right = width - 60f; val bottom = height - 120f
        val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(45, 48, 52); strokeWidth = 3f; style = Paint.Style.STROKE }
        val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(225, 228, 232); strokeWidth = 2f }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(45, 48, 52); textSize = 28f; textAlign = Paint.Align.CENTER }
        // Linear mapping from data to pixels: xMin lands on 120 and xMax on 1540.
        fun mapX(value: Double) = (left + ((value - bounds.xMin) / bounds.xSpan).toFloat() * (right - left))
        // Y is inverted because canvas y grows downward, so yMin maps to bottom (880) and yMax to
        // top (90).
        fun mapY(value: Double) = (bottom - ((value - bounds.yMin) / bounds.ySpan).toFloat() * (bottom - top))
        val xTicks = plotAxisTicks(bounds.xMin, bounds.xMax); val yTicks = plotAxisTicks(bounds.yMin, bounds.yMax)
        if (plot.axes.gridVisible) {
            xTicks.forEach { canvas.drawLine(mapX(it), top, mapX(it), bottom, grid) }
            yTicks.forEach { canvas.drawLine(left, mapY(it), right, mapY(it), grid) }
        }
        canvas.drawLine(left, bottom, right, bottom, axis); canvas.drawLine(left, top, left, bottom, axis)
        // Clipping keeps series that leave the bounds inside the plot rectangle. The restore after
        // the loop lifts the clip so tick labels and titles can be drawn in the margins.
        canvas.save(); canvas.clipRect(left, top, right, bottom)
        plot.series.forEachIndexed { index, series ->
            // Invalid or missing colors fall back to the default palette
            val color = runCatching { series.color?.let { Color.parseColor(it) } }.getOrNull() ?: EXPORT_COLORS[index % EXPORT_COLORS.size]
            drawPlotSeries(canvas, series, color, 4f, ::mapX, ::mapY)
        }
        canvas.restore()
        textPaint.textSize = 24f; textPaint.textAlign = Paint.Align.CENTER
        xTicks.forEach { canvas.drawText(formatPlotTick(it, xTicks), mapX(it), bottom + 36f, textPaint) }
        textPaint.textAlign = Paint.Align.RIGHT
        yTicks.forEach { canvas.drawText(formatPlotTick(it, yTicks), left - 12f, mapY(it) + 8f, textPaint) }
        textPaint.textAlign = Paint.Align.CENTER
        if (plot.legendVisible) {
            val labels = plot.series.mapIndexed { index, series -> series.name ?: "曲线 ${index + 1}" }
            textPaint.textSize = 22f; textPaint.textAlign = Paint.Align.LEFT
            // Label width is capped at 65% of the plot width minus the 100px sample and padding:
            // 1420 * 0.65 - 100 = 823px.
            val textWidth = min(labels.maxOfOrNull { textPaint.measureText(it) } ?: 0f, (right - left) * 0.65f - 100f)
            // Box size passed for placement: width is text plus 100px, height is 34px per row plus
            // 24px padding, e.g. 126px for three series.
            val (legendLeft, legendTop) = placePlotLegend(plot.series, left, top, right, bottom, textWidth + 100f, labels.size * 34f + 24f, 14f, ::mapX, ::mapY)
            canvas.drawRoundRect(legendLeft, legendTop, legendLeft + 100f + textWidth, legendTop + labels.size * 34f + 24f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            labels.forEachIndexed { index, label ->
                val center = legendTop + 12f + (index + 0.5f) * 34f
                val color = runCatching { plot.series[index].color?.let { Color.parseColor(it) } }.getOrNull() ?: EXPORT_COLORS[index % EXPORT_COLORS.size]
                drawPlotLegendSample(canvas, plot.series[index], color, 4f, legendLeft + 16f, legendLeft + 62f, center)
                // coerceAtLeast keeps the ellipsize width positive. Subtracting half of
                // ascent+descent centers the glyphs vertically on the row center.
                canvas.drawText(TextUtils.ellipsize(label, TextPaint(textPaint), textWidth.coerceAtLeast(1f), TextUtils.TruncateAt.END).toString(), legendLeft + 78f, center - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent)/2f, textPaint)
            }
            textPaint.textAlign = Paint.Align.CENTER
        }
        // The title sits 38px above the plot area in bold 36px text.
        plot.axes.title?.let { textPaint.textSize = 36f; textPaint.typeface = Typeface.DEFAULT_BOLD; canvas.drawText(it, (left + right)/2f, top - 38f, textPaint) }
        // Reset unconditionally so the axis labels use normal 28px text whether or not a title was
        // drawn.
        textPaint.typeface = Typeface.DEFAULT; textPaint.textSize = 28f
        plot.axes.xLabel?.let { canvas.drawText(it, (left + right)/2f, height - 35f, textPaint) }
        // Rotating -90 degrees about (35, vertical middle) makes the y label read bottom to top
        // along the left edge; restore undoes the rotation.
        plot.axes.yLabel?.let { canvas.save(); canvas.rotate(-90f, 35f, (top + bottom)/2f); canvas.drawText(it, 35f, (top + bottom)/2f, textPaint); canvas.restore() }
        return bitmap
    }
}
