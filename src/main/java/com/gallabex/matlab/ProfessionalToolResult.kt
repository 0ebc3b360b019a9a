/*
 * Holds the outcome of a professional tool run and turns it into plain text. If an analysis
 * document is attached, its text replaces everything else. Otherwise the title, summary and
 * optional score come first, then sections for metrics, findings, next steps, tests, report,
 * reference code and limitations; each section appears only when non-empty and starts after a
 * blank line.
 */
package com.gallabex.matlab

data class ProfessionalToolResult(
    val requestId: String,
    val tool: ProfessionalTool,
    val title: String,
    val summary: String,
    val score: Int?,
    val status: String,
    val findings: List<ProfessionalFinding>,
    val metrics: List<ProfessionalMetric>,
    val actionSteps: List<String>,
    val replacementCode: String,
    val testCases: List<ProfessionalTestCase>,
    val report: String,
    val limitations: List<String>,
    val analysis: CodeAnalysisDocument? = null
) {
    fun toPlainText(): String {
        // When an analysis is present, none of the other fields reach the output.
        analysis?.toPlainText()?.let { return it }

        return buildString {
            appendLine(title)
            appendLine(summary)
            score?.let { appendLine("参考评分：${it}/100") }

            if (metrics.isNotEmpty()) {
                appendLine()
                appendLine("分项检查")
                // The trim removes the trailing space when the comment is empty; for example,
                // label A, score 8, max 10 and an empty comment give just the label and 8/10.
                metrics.forEach { appendLine("${it.label}：${it.score}/${it.max} ${it.comment}".trim()) }
            }
            if (findings.isNotEmpty()) {
                appendLine()
                appendLine("问题与建议")
                findings.forEachIndexed { i, finding ->
                    val line = finding.line?.let { "（第 $it 行）" }.orEmpty()
                    // Numbering is 1-based, so the first finding prints as 1.
                    appendLine("${i + 1}. ${finding.title}$line")
                    appendLine(finding.detail)
                    if (finding.fix.isNotBlank()) appendLine("修改建议：${finding.fix}")
                }
            }
            if (actionSteps.isNotEmpty()) {
                appendLine()
                appendLine("下一步")
                actionSteps.forEachIndexed { i, item -> appendLine("${i + 1}. $item") }
            }
            if (testCases.isNotEmpty()) {
                appendLine()
                appendLine("建议测试")
                testCases.forEach {
                    appendLine("• ${it.name}")
                    if (it.input.isNotBlank()) appendLine("  条件：${it.input}")
                    appendLine("  预期：${it.expected}")
                }
            }
            if (report.isNotBlank()) {
                appendLine()
                appendLine(report)
            }
            if (replacementCode.isNotBlank()) {
                appendLine()
                appendLine("参考代码")
                appendLine(replacementCode)
            }
            if (limitations.isNotEmpty()) {
                appendLine()
                appendLine("需要确认")
                limitations.forEach { appendLine("• $it") }
            }
        }.trim()
    }
}
