/*
 * Converts between the app and the Octave-WASM engine's JSON messages. It builds versioned run and
 * control messages, and turns incoming messages into EngineEvent values. Parsing returns null for
 * a message with another version, an unknown type, or a run-scoped event that lacks a runId.
 * Nested payloads are clamped on the way in: list lengths, matrix sizes, plot points and string
 * lengths are all capped, and a plot then goes through PlotDownsampler.limit.
 */
package com.gallabex.matlab.lab.engine

import java.util.UUID
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

object EngineProtocol {
    const val VERSION: Int = 1

    /**
     * The limits block takes its caps from OctaveWasmEngine and PlotDownsampler constants, so the
     * point cap sent to the engine matches the one toPlotSeries applies when parsing.
     */
    fun runMessage(request: RunRequest): String = JSONObject()
        .put("version", VERSION)
        .put("type", "run")
        .put("runId", request.runId)
        .put("code", request.code)
        .put(
            "limits",
            JSONObject()
                .put("timeoutMs", request.timeoutMillis)
                .put("maxConsoleChars", OctaveWasmEngine.MAX_CONSOLE_CHARS)
                .put("maxPlotPoints", PlotDownsampler.MAX_POINTS_PER_SERIES)
                .put("maxMatrixElements", OctaveWasmEngine.MAX_MATRIX_ELEMENTS),
        )
        .toString()

    /**
     * Builds a generic control message; when runId is null the key is left out rather than sent as
     * JSON null.
     */
    fun command(type: String, runId: String? = null): String {
        val json = JSONObject().put("version", VERSION).put("type", type)
        runId?.let { json.put("runId", it) }
        return json.toString()
    }

    /**
     * The JSONObject constructor throws on malformed text, so callers must handle that. A missing
     * version counts as 1, which is accepted while VERSION is 1.
     */
    fun parse(message: String): EngineEvent? {
        val json = JSONObject(message)
        if (json.optInt("version", 1) != VERSION) return null
        val runId = json.stringOrNull("runId")
        // Only engine_ready, engine_unavailable and engine_crashed are accepted without a runId;
        // engine_crashed keeps a nullable runId and treats recoverable as true unless it is given.
        return when (json.optString("type")) {
            "engine_ready" -> EngineEvent.EngineReady
            "engine_unavailable" -> EngineEvent.EngineUnavailable(json.optString("reason", "Octave-WASM 初始化失败"))
            "stdout" -> runId?.let { EngineEvent.Stdout(it, json.optString("text")) }
            "stderr" -> runId?.let { EngineEvent.Stderr(it, json.optString("text"), json.optJSONObject("error")?.toEngineError()) }
            "plot" -> runId?.let { id ->
                json.optJSONObject("plot")?.toPlotSpec()?.let { plot -> EngineEvent.PlotCreated(id, plot) }
            }
            "workspace" -> runId?.let { EngineEvent.WorkspaceChanged(it, json.optJSONArray("variables").toVariables()) }
            "finished" -> runId?.let { EngineEvent.Finished(it, json.optBoolean("success"), json.optLong("elapsedMs")) }
            "cancelled" -> runId?.let(EngineEvent::Cancelled)
            "engine_crashed" -> EngineEvent.EngineCrashed(
                runId = runId,
                reason = json.optString("reason", "Octave-WASM 执行进程异常退出"),
                recoverable = json.optBoolean("recoverable", true),
            )
            else -> null
        }
    }

    /**
     * A missing or unrecognised kind makes valueOf throw, which runCatching turns into RUNTIME. A
     * friendlyMessage sent by the engine wins over the local mapping, and line or column become
     * null unless they are positive.
     */
    private fun JSONObject.toEngineError(): EngineError {
        val kind = runCatching { EngineErrorKind.valueOf(optString("kind", "RUNTIME").uppercase()) }
            .getOrDefault(EngineErrorKind.RUNTIME)
        val raw = optString("message", "未知 Octave 错误")
        return EngineError(
            kind = kind,
            friendlyMessage = stringOrNull("friendlyMessage") ?: friendlyError(kind, raw),
            rawMessage = raw,
            line = optPositiveInt("line"),
            column = optPositiveInt("column"),
        )
    }

    /**
     * Reads at most 500 entries and skips any that are not objects; each variable keeps at most 8
     * dimensions.
     */
    private fun JSONArray?.toVariables(): List<VariableInfo> = buildList {
        if (this@toVariables == null) return@buildList
        repeat(length().coerceAtMost(500)) { index ->
            val json = optJSONObject(index) ?: return@repeat
            val dimensions = json.optJSONArray("dimensions").toIntList(8)
            // Element count, clamped so the product cannot overflow.
            val size = dimensions.fold(1L) { total, dimension -> (total * dimension.coerceAtLeast(1)).coerceAtMost(Long.MAX_VALUE / 2) }
            // Dimensions [100, 40] give a size of 4000, so values are parsed; [100, 41] gives
            // 4100, so values stay null. A dimension of zero or less counts as 1, so [0, 5] gives
            // 5.
            val values = if (size <= 4_000) {
                // Even when values are parsed, the grid is cut to 100 rows by 100 columns.
                json.optJSONArray("values").toStringMatrix(100, 100)
            } else null
            add(
                VariableInfo(
                    name = json.optString("name").take(128),
                    type = json.optString("type", "unknown").take(64),
                    dimensions = dimensions,
                    preview = json.optString("preview").take(1_000),
                    values = values,
                ),
            )
        }
    }

    /**
     * A missing id gets a random UUID, so every spec has an id. With no axes object, all labels
     * and limits are null and the grid is off; the legend is visible unless it is turned off.
     */
    private fun JSONObject.toPlotSpec(): PlotSpec {
        val axes = optJSONObject("axes")
        val plot = PlotSpec(
            id = stringOrNull("id") ?: UUID.randomUUID().toString(),
            series = optJSONArray("series").toPlotSeries(),
            axes = AxesSpec(
                title = axes?.stringOrNull("title")?.take(256),
                xLabel = axes?.stringOrNull("xLabel")?.take(128),
                yLabel = axes?.stringOrNull("yLabel")?.take(128),
                gridVisible = axes?.optBoolean("gridVisible") == true,
                xLimits = axes?.optJSONArray("xLimits").toRange(),
                yLimits = axes?.optJSONArray("yLimits").toRange(),
            ),
            legendVisible = optBoolean("legendVisible", true),
        )
        // The series are already sampled, but the assembled spec still passes through
        // PlotDownsampler.limit before it is returned.
        return PlotDownsampler.limit(plot)
    }

    /**
     * Keeps at most MAX_SERIES series. A series is skipped if it is not an object, lacks x or y,
     * or has no paired points, and any extra points in the longer array are ignored.
     */
    private fun JSONArray?.toPlotSeries(): List<PlotSeries> = buildList {
        if (this@toPlotSeries == null) return@buildList
        repeat(length().coerceAtMost(PlotDownsampler.MAX_SERIES)) { index ->
            val json = optJSONObject(index) ?: return@repeat
            val xs = json.optJSONArray("x") ?: return@repeat
            val ys = json.optJSONArray("y") ?: return@repeat
            val count = minOf(xs.length(), ys.length())
            if (count == 0) return@repeat
            // Sample evenly to at most about 5000 points, always keeping the last one.
            val step = ceil(count.toDouble() / PlotDownsampler.MAX_POINTS_PER_SERIES).toInt().coerceAtLeast(1)
            val indices = (0 until count step step).toMutableList()
            if (indices.lastOrNull() != count - 1) indices += count - 1
            // Non-numeric x or y entries become NaN through optDouble. An unknown lineStyle falls
            // back to SOLID.
            add(
                PlotSeries(
                    name = json.stringOrNull("name")?.take(128),
                    x = indices.map { xs.optDouble(it) },
                    y = indices.map { ys.optDouble(it) },
                    color = json.stringOrNull("color")?.take(32),
                    lineStyle = runCatching { PlotLineStyle.valueOf(json.optString("lineStyle", "SOLID").uppercase()) }.getOrDefault(PlotLineStyle.SOLID),
                ),
            )
        }
    }

    /**
     * Non-numeric entries become 0 through optInt.
     */
    private fun JSONArray?.toIntList(limit: Int): List<Int> {
        if (this == null) return emptyList()
        return List(length().coerceAtMost(limit)) { optInt(it) }
    }

    /**
     * Rows that are not arrays are skipped, so later rows move up. Each cell is turned into a
     * string and cut to 256 characters.
     */
    private fun JSONArray?.toStringMatrix(maxRows: Int, maxColumns: Int): List<List<String>>? {
        if (this == null) return null
        return buildList {
            repeat(length().coerceAtMost(maxRows)) { row ->
                val array = optJSONArray(row) ?: return@repeat
                add(List(array.length().coerceAtMost(maxColumns)) { column -> array.opt(column)?.toString().orEmpty().take(256) })
            }
        }
    }

    /**
     * Returns a range only for two finite numbers in strictly increasing order; [5, 5] and [1,
     * NaN] both give null.
     */
    private fun JSONArray?.toRange(): ClosedFloatingPointRange<Double>? {
        if (this == null || length() < 2) return null
        val start = optDouble(0, Double.NaN)
        val end = optDouble(1, Double.NaN)
        return if (start.isFinite() && end.isFinite() && start < end) start..end else null
    }

    /**
     * Treats an absent key, JSON null, a blank value and the literal text "null" all as missing.
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() && it != "null" } else null

    /**
     * A missing, zero or negative value yields null.
     */
    private fun JSONObject.optPositiveInt(key: String): Int? = optInt(key, -1).takeIf { it > 0 }

    /**
     * Used only when the engine sends no friendlyMessage. For RUNTIME, "undefined" is checked
     * before "dimension", so a message containing both gets the undefined-name text.
     */
    private fun friendlyError(kind: EngineErrorKind, raw: String): String = when (kind) {
        EngineErrorKind.SYNTAX -> "代码存在语法错误，请检查括号、引号和关键字是否完整"
        EngineErrorKind.RUNTIME -> when {
            raw.contains("undefined", ignoreCase = true) -> "使用了尚未定义的变量或函数"
            raw.contains("dimension", ignoreCase = true) -> "矩阵尺寸不匹配，请检查参与运算的行列数"
            else -> "代码运行时发生错误"
        }
        EngineErrorKind.SECURITY -> "这条命令不适合在应用沙箱中运行"
        EngineErrorKind.TIMEOUT -> "运行时间过长，执行已停止并重建本地会话"
        EngineErrorKind.RESOURCE_LIMIT -> "数据规模超过移动端实验室的安全限制"
        EngineErrorKind.INTERNAL -> "本地运行内核发生内部错误"
    }
}
