/*
 * Post-processes a generated analysis document before it is shown. It first looks for simple `X =
 * A*B` lines in the code. If the analysis suggests the solve `A\B` and the code never uses it,
 * those suggestions are removed and a warning section is put first. It then adds or reshapes
 * sections for the chosen goal. Only the section list changes; the rest of the document is kept
 * through `copy`.
 */
package com.gallabex.matlab

object AnalysisQuality {
    fun prepare(
        document: CodeAnalysisDocument,
        code: String,
        goal: String,
        context: String,
        runtime: String,
    ): CodeAnalysisDocument {
        // `sections` is reassigned stage by stage, so the goal handling below sees the already
        // filtered list, including any warning section.
        var sections = document.sections
        // MATLAB comment lines are ignored when looking for products.
        val analyzedCode = code.lines()
            .filterNot { it.trimStart().startsWith('%') }
            .joinToString("\n")
        val splitWarnings = mutableListOf<AnalysisBlock>()
        // Captures the two operands of a line that is only `name = A * B`, ended by `;` or line
        // end. `C = A*B;` yields A and B, while `C = A.*B`, `C = 2*A` and `C = A*B + 1` do not
        // match.
        val productPattern = Regex(
            """(?m)^\s*[A-Za-z]\w*\s*=\s*([A-Za-z]\w*)\s*\*\s*([A-Za-z]\w*)(?=\s*(?:;|$))""",
        )
        // Blocks that propose replacing A*B with the solve A\B are dropped,
        // unless the source itself already uses that solve.
        productPattern.findAll(analyzedCode).forEach { match ->
            val left = match.groupValues[1]
            val right = match.groupValues[2]
            // Matches `A\B` or `A \ B` as whole identifiers; `xA\B`, `obj.A\B` and `A\Bc` are
            // rejected by the lookarounds.
            val pairedSolve = Regex(
                """(?<![\w.])${Regex.escape(left)}\s*\\\s*${Regex.escape(right)}(?!\w)""",
            )
            // Checks the comment-stripped code, so a solve that appears only in a `%` comment does
            // not count as used.
            val hasPairedSolve = pairedSolve.containsMatchIn(analyzedCode)
            val flaggedBySource = sections.any { section ->
                section.blocks.any { block -> pairedSolve.containsMatchIn(block.text) }
            }
            // Acts only when the analysis mentions the solve but the code does not.
            if (!hasPairedSolve && flaggedBySource) {
                sections = sections.mapNotNull { section ->
                    val blocks = section.blocks.filterNot { block ->
                        pairedSolve.containsMatchIn(block.text)
                    }
                    // A section whose blocks were all removed is dropped entirely rather than kept
                    // empty.
                    if (blocks.isEmpty()) null else section.copy(blocks = blocks)
                }
                splitWarnings += AnalysisBlock(
                    "保留 $left*$right 的乘法含义。" +
                        "$left\\$right 是求解线性方程，不能作为等价优化替换；已收起涉及该替换的内容。",
                )
            }
        }
        // The warning section goes first and takes the `运算核对` title, which the report branch also
        // recognises.
        if (splitWarnings.isNotEmpty()) {
            sections = listOf(
                AnalysisSection("运算核对", splitWarnings.distinct()),
            ) + sections
        }
        // Goals other than `grade`, `optimize` and `report` leave the sections unchanged. For
        // `grade`, a blank context is replaced by a note that no assignment requirements were
        // attached.
        sections = when (goal) {
            "grade" -> listOf(prepareSection(
                "检查依据",
                context.ifBlank {
                    "未附题目要求，以下用于代码自查；是否满足作业要求需与题目逐项核对。"
                },
            )) + sections + prepareSection(
                "作业自查",
                "核对输入、输出格式和题目约束。",
                "用已知答案的小样例核对计算，再检查边界值与异常输入。",
            )
            "optimize" -> sections + prepareSection(
                "如何验证优化",
                "先确认优化前后的结果一致，再用 tic / toc 重复测量相同输入；此处没有实际性能测试数据。",
            )
            "report" -> {
                // 运算核对 is in this set so that it is kept beside report sections, but a warning
                // section alone does not skip the retitling below.
                val reportTitles = setOf(
                    "运算核对",
                    "实验报告草稿",
                    "实验目的",
                    "目的",
                    "实验原理",
                    "原理",
                    "步骤",
                    "实验步骤",
                    "结果分析",
                    "实验结论",
                    "待补充项",
                    "代码示例",
                )
                // Keep report-style sections; otherwise retitle the general analysis sections.
                val reportSections = sections.filter { it.title in reportTitles }
                // Sections [运算核对, 实验目的, 代码作用] become [运算核对, 实验目的]. Sections [运算核对, 代码作用] have no
                // report section besides the warning, so they go to retitling and every section is
                // kept.
                sections = if (reportSections.any { it.title != "运算核对" }) reportSections else {
                    // Four general titles are mapped to report headings, and order and blocks are
                    // kept.
                    sections.map { section ->
                        when (section.title) {
                            "代码作用" -> section.copy(title = "实验目的与原理")
                            "执行流程" -> section.copy(title = "实验步骤")
                            "关键变量与输出" -> section.copy(title = "输入与预期输出")
                            "问题与风险" -> section.copy(title = "结果检查项")
                            else -> section
                        }
                    }
                }
                // A non-blank runtime is attached verbatim as a code block after a reminder. A
                // blank or whitespace-only runtime adds a placeholder section instead.
                if (runtime.isNotBlank()) {
                    sections + AnalysisSection(
                        "附带的最近输出",
                        listOf(
                            AnalysisBlock("请确认这份输出对应当前脚本与输入，再写入报告。"),
                            AnalysisBlock(runtime, isCode = true),
                        ),
                    )
                } else {
                    sections + prepareSection(
                        "实验结果待填写",
                        "尚未附带实际输出。请补充运行数值、图表及观察，再完成结论。",
                    )
                }
            }
            else -> sections
        }
        return document.copy(sections = sections)
    }

    /**
     * Each text becomes one plain block, in argument order.
     */
    private fun prepareSection(title: String, vararg texts: String): AnalysisSection =
        AnalysisSection(title, texts.map { AnalysisBlock(it) })
}
