/*
 * Validates incoming JSON messages and turns analysis documents into nested JSON. `parse` accepts
 * a message only if it is small enough, is valid JSON, has version 1 and names a known action.
 * `document` writes the sections, blocks and table rows in their original order.
 */
package com.gallabex.matlab

import org.json.JSONArray
import org.json.JSONObject

object AnalysisWebContract {
    /**
     * These are the only action names `parse` accepts; any other action makes it return null.
     */
    val commands = setOf(
        "ready",
        "edit",
        "goal",
        "context",
        "runtime",
        "submit",
        "cancel",
        "save",
        "library",
        "load",
        "delete",
        "undo",
        "clear",
        "copyResult",
        "copyBlock",
        "share",
        "professional",
        "settings",
        "back",
        "keyboard",
    )
    /**
     * Of these goals, `AnalysisQuality.prepare` treats `grade`, `optimize` and `report` specially;
     * the rest fall through unchanged.
     */
    val goals = setOf(
        "analyze",
        "interpret",
        "doctor",
        "grade",
        "optimize",
        "report",
    )

    fun parse(message: String): JSONObject? {
        // The length limit is checked before parsing, so oversized text is never handed to the
        // JSON parser.
        if (message.length > 320_000) return null
        // `runCatching` turns malformed JSON into null instead of an exception.
        val value = runCatching { JSONObject(message) }.getOrNull() ?: return null
        // `optInt` gives 0 for a missing or non-numeric version, so such messages are rejected.
        if (value.optInt("version") != 1) return null
        // A missing action reads as an empty string, which is not in `commands`.
        if (value.optString("action") !in commands) return null
        return value
    }

    /**
     * Produces `{localFallback, sections: [{title, blocks: [{text, isCode, tableRows}]}]}`.
     */
    fun document(value: CodeAnalysisDocument): JSONObject =
        JSONObject()
            .put("localFallback", value.localFallback)
            .put(
                "sections",
                JSONArray().apply {
                    value.sections.forEach { section ->
                        put(
                            JSONObject()
                                .put("title", section.title)
                                .put(
                                    "blocks",
                                    JSONArray().apply {
                                        section.blocks.forEach { block ->
                                            put(
                                                JSONObject()
                                                    .put("text", block.text)
                                                    .put("isCode", block.isCode)
                                                    .put(
                                                        "tableRows",
                                                        JSONArray().apply {
                                                            // Each row becomes its own inner array, so
                                                            // `tableRows` is an array of arrays; a block without
                                                            // rows gets an empty array.
                                                            block.tableRows.forEach { row ->
                                                                put(JSONArray(row))
                                                            }
                                                        },
                                                    ),
                                            )
                                        }
                                    },
                                ),
                        )
                    }
                },
            )
}
