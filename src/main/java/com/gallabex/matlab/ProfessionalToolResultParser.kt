/*
 * Validates a cloud tool's JSON response body and turns it into a ProfessionalToolResult.
 * parseResponse first checks the envelope: the success flag, schema_version 1, and a mode that
 * equals the expected tool's wireMode. It then reads the result payload, using the private objects
 * and strings helpers to cap each list and drop malformed entries. Each failed check throws
 * IllegalStateException with a user-facing message, and requestId and tool come from the caller
 * rather than the body.
 */
package com.gallabex.matlab

import org.json.JSONArray
import org.json.JSONObject

object ProfessionalToolResultParser {
    /**
     * An unknown or missing status falls back to "ready" instead of failing the parse.
     */
    private val allowedStatuses = setOf("ready", "healthy", "attention", "critical", "excellent", "good", "pass", "needs_work")
    private val allowedSeverities = setOf("critical", "warning", "suggestion", "info")
    /**
     * The caps apply to array positions before filtering, so 12 findings with one invalid entry
     * give 11 results, and a valid 13th entry is never read.
     */
    private const val MAX_FINDINGS = 12
    private const val MAX_METRICS = 8
    private const val MAX_LIST_ITEMS = 10
    private const val MAX_TEST_CASES = 8

    fun parseResponse(body: String, expectedTool: ProfessionalTool, requestId: String): ProfessionalToolResult {
        // getOrElse throws a new exception, so the original JSON parse error is not kept as its
        // cause.
        val root = runCatching { JSONObject(body) }
            .getOrElse { throw IllegalStateException("云端返回内容无法解析，请稍后重试") }
        if (!root.optBoolean("success")) throw IllegalStateException("云端处理未完成，请稍后重试")
        // A missing schema_version reads as -1, so only an explicit 1 passes.
        if (root.optInt("schema_version", -1) != 1) throw IllegalStateException("云端结果版本不受支持")
        if (root.optString("mode") != expectedTool.wireMode) throw IllegalStateException("云端结果与当前工具不匹配")

        val payload = root.optJSONObject("result") ?: throw IllegalStateException("云端结果缺少必要内容")
        val title = payload.cleanString("title")
        val summary = payload.cleanString("summary")
        if (title.isBlank() || summary.isBlank()) throw IllegalStateException("云端结果内容为空")

        val status = payload.cleanString("status").takeIf { it in allowedStatuses } ?: "ready"
        // optInt returns -1 for a non-numeric score, so non-numeric values become null just like
        // values outside 0..100.
        val score = if (payload.has("score") && !payload.isNull("score")) {
            payload.optInt("score", -1).takeIf { it in 0..100 }
        } else null
        val findings = payload.objects("findings", MAX_FINDINGS).mapNotNull { item ->
            val severity = item.cleanString("severity")
            val itemTitle = item.cleanString("title")
            val detail = item.cleanString("detail")
            // An entry with an unknown severity or a blank title or detail is dropped quietly
            // rather than failing the whole result.
            if (severity !in allowedSeverities || itemTitle.isBlank() || detail.isBlank()) return@mapNotNull null
            // A line number is kept only when it is positive, so 0 or -3 becomes null.
            ProfessionalFinding(
                severity = severity,
                line = if (item.has("line") && !item.isNull("line")) item.optInt("line", -1).takeIf { it > 0 } else null,
                title = itemTitle,
                detail = detail,
                fix = item.cleanString("fix")
            )
        }
        val metrics = payload.objects("metrics", MAX_METRICS).mapNotNull { item ->
            val label = item.cleanString("label")
            val maximum = item.optInt("max", -1)
            val value = item.optInt("score", -1)
            // Missing max or score keys read as -1 and are rejected, and a score of 7 with max 5
            // also drops the metric.
            if (label.isBlank() || maximum <= 0 || value !in 0..maximum) return@mapNotNull null
            ProfessionalMetric(item.cleanString("key"), label, value, maximum, item.cleanString("comment"))
        }
        val actionSteps = payload.strings("action_steps", MAX_LIST_ITEMS)
        val replacementCode = payload.cleanString("replacement_code")
        val testCases = payload.objects("test_cases", MAX_TEST_CASES).mapNotNull { item ->
            val name = item.cleanString("name")
            val expected = item.cleanString("expected")
            // name and expected are required, but input may be blank.
            if (name.isBlank() || expected.isBlank()) null else ProfessionalTestCase(name, item.cleanString("input"), expected)
        }
        val report = payload.cleanString("report")
        val limitations = payload.strings("limitations", MAX_LIST_ITEMS)
        // limitations do not count as usable content, so a payload with only title, summary and
        // limitations is rejected.
        if (findings.isEmpty() && metrics.isEmpty() && actionSteps.isEmpty() && replacementCode.isBlank() &&
            testCases.isEmpty() && report.isBlank()) {
            throw IllegalStateException("云端结果缺少可用内容")
        }
        return ProfessionalToolResult(
            requestId = requestId,
            tool = expectedTool,
            title = title,
            summary = summary,
            score = score,
            status = status,
            findings = findings,
            metrics = metrics,
            actionSteps = actionSteps,
            replacementCode = replacementCode,
            testCases = testCases,
            report = report,
            limitations = limitations
        )
    }

    /**
     * An absent key and a JSON null both yield "", which is why callers test isBlank instead of
     * null.
     */
    private fun JSONObject.cleanString(key: String): String = if (has(key) && !isNull(key)) optString(key).trim() else ""

    private fun JSONObject.objects(key: String, limit: Int): List<JSONObject> {
        val array = optJSONArray(key) ?: return emptyList()
        // Non-object elements within the limit are skipped rather than replaced, so the list can
        // be shorter than the limit.
        return (0 until minOf(array.length(), limit)).mapNotNull(array::optJSONObject)
    }

    private fun JSONObject.strings(key: String, limit: Int): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        // Null elements and elements that are blank after trimming are dropped.
        return (0 until minOf(array.length(), limit)).mapNotNull { index ->
            if (array.isNull(index)) null else array.optString(index).trim().takeIf(String::isNotBlank)
        }
    }
}
