/*
 * Sends a snapshot's code, mode, context and runtime output to CodeAnalysisService, then wraps the
 * returned document as the result's analysis. The structured fields are left empty, score is null
 * and status is "ready".
 */
package com.gallabex.matlab

internal object ProfessionalToolsClient {
    /**
     * first() throws NoSuchElementException when the document has no sections or its first section
     * has no blocks.
     */
    suspend fun request(snapshot: ToolRequestSnapshot): ProfessionalToolResult {
        val document = CodeAnalysisService.request(
            code = snapshot.code,
            mode = snapshot.tool.wireMode,
            context = snapshot.context,
            runtimeOutput = snapshot.runtimeOutput
        )
        // The summary is the text of the first block of the first section.
        return ProfessionalToolResult(
            requestId = snapshot.requestId,
            tool = snapshot.tool,
            title = snapshot.tool.title,
            summary = document.sections.first().blocks.first().text,
            score = null,
            status = "ready",
            findings = emptyList(),
            metrics = emptyList(),
            actionSteps = emptyList(),
            replacementCode = "",
            testCases = emptyList(),
            report = "",
            limitations = emptyList(),
            analysis = document
        )
    }
}
