/*
 * Turns an analysis service reply into a CodeAnalysisDocument of titled sections made of text,
 * code and table blocks. parseResponse rejects blank, markup or failed replies, then sends a JSON
 * payload to parseValue or plain text to parseText. parseValue reads known keys in a fixed order,
 * flattens each value with readable and re-splits prose through parseText. parseText scans lines,
 * toggling code fences and spotting headings and statement lines, and groups blocks into sections.
 * Either path throws when nothing displayable remains.
 */
package com.gallabex.matlab

import org.json.JSONArray
import org.json.JSONObject

object CodeAnalysisParser {
    /**
     * Iteration follows insertion order, so this map fixes the order of sections in the document;
     * each value is the title given to that key's section.
     */
    private val labels = linkedMapOf(
        "summary" to "",
        "overview" to "",
        "purpose" to "",
        "flow" to "",
        "steps" to "",
        "variables" to "关键变量与输出",
        "findings" to "",
        "issues" to "",
        "suggestions" to "",
        "action_steps" to "",
        "recommendations" to "",
        "replacement_code" to "",
        "code" to "",
        "test_cases" to "",
        "report" to "",
        "limitations" to "",
        "sections" to ""
    )
    private val headings = setOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    )

    fun parseResponse(body: String): CodeAnalysisDocument {
        val text = body.trim()
        // Replies that start with '<', such as an HTML page, are refused before any JSON parsing.
        require(text.isNotBlank() && !text.startsWith("<")) { "没有收到可用分析" }
        val root = runCatching { JSONObject(text) }.getOrNull()
        return when {
            // The has check matters: optBoolean returns false for a missing key, so without it
            // every object lacking a success field would be refused.
            root != null && (root.has("error") || (root.has("success") && !root.optBoolean("success"))) ->
                throw IllegalArgumentException("分析服务未完成")
            root != null -> {
                // Prefers output over result and falls back to the whole object when neither key
                // exists.
                val result = root.opt("output") ?: root.opt("result") ?: root
                parseValue(result)
            }
            else -> parseText(text)
        }
    }

    private fun parseValue(value: Any): CodeAnalysisDocument {
        if (value is JSONObject) {
            val sections = mutableListOf<AnalysisSection>()
            labels.forEach { (key, title) ->
                val item = value.opt(key)?.takeIf { it != JSONObject.NULL } ?: return@forEach
                // Each entry of a sections array becomes its own section, with its body taken from
                // content, then body, then items; the label value is the title only when the entry
                // has none. Section titles produced by the nested parseText are dropped and only
                // its blocks are kept.
                if (key == "sections" && item is JSONArray) {
                    repeat(item.length()) { index ->
                        val object_ = item.optJSONObject(index) ?: return@repeat
                        val body = readable(
                            object_.opt("content") ?: object_.opt("body") ?: object_.opt("items")
                        )
                        if (body.isNotBlank()) sections += AnalysisSection(
                            (object_.opt("title") as? String).orEmpty().ifBlank { title },
                            parseText(body).sections.flatMap { it.blocks }
                        )
                    }
                    return@forEach
                }
                val body = readable(item).takeIf { it.isNotBlank() } ?: return@forEach
                // Code keys stay verbatim as one code block instead of being split into
                // paragraphs.
                val blocks = if (key in setOf("code", "replacement_code"))
                    listOf(AnalysisBlock(body, isCode = true)) else parseText(body).sections.flatMap { it.blocks }
                sections += AnalysisSection(title, blocks)
            }
            // An object with none of the known keys, e.g. {"foo":"bar"}, ends here.
            require(sections.isNotEmpty()) { "结果没有可展示的分析内容" }
            return CodeAnalysisDocument(sections)
        }
        // A string payload is parsed as markdown-like text; numbers and other types fall through
        // to the error.
        if (value is String) return parseText(value)
        error("结果没有可展示的分析内容")
    }

    // Flattens strings, arrays and objects into displayable text.
    private fun readable(value: Any?): String = when (value) {
        is String -> value.trim()
        is JSONArray -> (0 until value.length()).map { readable(value.opt(it)) }
            .filter { it.isNotBlank() }.joinToString("\n\n")
        is JSONObject -> listOf(
            "title", "name", "detail", "description", "text", "content", "fix", "input", "expected"
        ).mapNotNull { (value.opt(it) as? String)?.trim()?.takeIf(String::isNotBlank) }
            .joinToString("\n")
        else -> ""
    }

    fun parseText(raw: String): CodeAnalysisDocument {
        val source = raw.trim().removePrefix("")
        require(source.isNotBlank()) { "分析内容为空" }
        val cleaned = source
            .replace(Regex("^```(?:json)?\\s*", RegexOption.IGNORE_CASE), "")
            .replace(Regex(""), "").trim()
        // A JSON array is flattened with readable into a string, which parseValue sends back
        // through parseText; for example ["a","b"] becomes "a\n\nb" and then two blocks.
        if (cleaned.startsWith("{") || cleaned.startsWith("[")) {
            return parseValue(runCatching { JSONObject(cleaned) }.getOrNull()
                ?: runCatching { readable(JSONArray(cleaned)) }.getOrNull() ?: error("结构化结果不完整"))
        }
        require(!source.startsWith("<")) { "返回内容不是分析结果" }
        val sections = mutableListOf<AnalysisSection>()
        var title = ""
        val blocks = mutableListOf<AnalysisBlock>()
        val text = StringBuilder()
        var code = false
        // Closes the current buffer into one block; prose goes through AnalysisMathText.format,
        // while code keeps its layout apart from trailing whitespace. The buffer is cleared even
        // when blank.
        fun flushBlock() {
            val body = text.toString().trimEnd().let { if (code) it else AnalysisMathText.format(it) }
            if (body.isNotBlank()) {
                val lines = body.lines()
                // Lines that all start with '|' are also split into table rows.
                val tableLines = !code && lines.size >= 2 &&
                    lines.all { it.trim().startsWith("|") } &&
                    lines.any { Regex("").matches(it) }
                blocks += AnalysisBlock(
                    text = body,
                    isCode = code,
                    tableRows = if (tableLines) lines.filterNot { Regex("").matches(it) }
                        .map { it.trim().trim(*charArrayOf()).split(*charArrayOf()).map(String::trim) } else emptyList()
                )
            }
            text.clear()
        }
        // Stores a copy of blocks under the current title, because the same list is cleared and
        // reused for the next section.
        fun flushSection() {
            flushBlock()
            if (blocks.isNotEmpty()) sections += AnalysisSection(title, blocks.toList())
            blocks.clear()
        }
        source.lines().forEach { line ->
            val display = line.trim()
            // The fence line itself is dropped and the text before it is flushed, so prose and
            // code never share a block. An unclosed fence keeps every remaining line as code until
            // the final flush.
            if (display.startsWith("```")) {
                flushBlock()
                code = !code
                return@forEach
            }
            if (code) {
                // Inside a fence the raw line is kept, so indentation survives.
                text.append(line).append('\n')
                return@forEach
            }
            // A blank line ends a paragraph, so paragraphs become separate blocks.
            if (display.isBlank() || Regex("").matches(display)) {
                flushBlock()
                return@forEach
            }
            val cleanBold = display.replace(Regex(""), "").replace("**", "")
            val label = cleanBold.replace(Regex(""), "")
            val subject = label.substringBefore('：').substringBefore(':').trim()
            val heading = display.startsWith("#") || subject in headings ||
                (display.startsWith("**") && display.endsWith("**") && label.length < 35)
            // Flags an unfenced statement that ends in ';' and starts with an assignment, such as
            // "A = zeros(3);" or "y(2) = a;", or with a call such as disp or plot.
            val sourceLine = display.endsWith(';') &&
                Regex("^(?:[A-Za-z]\\w*(?:\\([^)]*\\))?\\s*=|(?:disp|fprintf|plot|title|xlabel|ylabel|legend|tic|toc)\\b)")
                    .containsMatchIn(display)
            if (sourceLine) {
                flushBlock()
                // A run of such statements is merged into the previous code block, so consecutive
                // lines form one block rather than one block per line.
                blocks.lastOrNull()?.takeIf(AnalysisBlock::isCode)?.let {
                    blocks.removeAt(blocks.lastIndex)
                    blocks += it.copy(text = it.text + "\n" + line)
                } ?: blocks.add(AnalysisBlock(line, isCode = true))
            } else if (heading && subject.length in 1..60) {
                flushSection()
                title = subject
                val remainder = label.removePrefix(subject).trimStart(*charArrayOf())
                if (remainder.isNotBlank()) text.append(remainder)
            } else {
                if (Regex("").matches(display)) flushBlock()
                // Lines of one paragraph are joined with newlines; display is trimmed, so leading
                // indentation is lost.
                if (text.isNotEmpty()) text.append('\n')
                text.append(display)
            }
        }
        // The final flush keeps the last section, which no later heading would close.
        flushSection()
        require(sections.isNotEmpty()) { "分析内容为空" }
        return CodeAnalysisDocument(sections)
    }
}
