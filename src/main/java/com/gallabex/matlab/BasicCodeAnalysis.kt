package com.gallabex.matlab

object BasicCodeAnalysis {
    fun create(
        code: String,
        goal: String,
        context: String = "",
        runtime: String = ""
    ): CodeAnalysisDocument {
        val lines = code.lines()
        // 1-based line numbers of non-empty lines that are not MATLAB comments
        val active = lines.mapIndexedNotNull { index, raw ->
            val clean = raw.trim()
            // Only whole-line comments are dropped, so in "x = inv(A) % note" the trailing comment
            // stays in the text matched below.
            if (clean.isEmpty() || clean.startsWith("%")) null else index + 1 to clean
        }
        val concerns = mutableListOf<AnalysisBlock>()
        // The \b stops names such as "myinv(" from matching, while spaces before the parenthesis
        // are allowed, so "inv (A)" still counts.
        val invLine = Regex("""\binv\s*\(""")
        // The take(4) limits warnings to four per kind in line order, so ten inv lines still yield
        // only four blocks.
        active.filter { invLine.containsMatchIn(it.second) }.take(4).forEach { concerns += AnalysisBlock(
            "第 ${it.first} 行含 inv 调用：若用于求解线性方程，优先考虑 A\\b，并检查矩阵维度与条件数。"
        ) }
        // Assignments of the form x = [x, ...] that grow an array
        val growLine = Regex("""^([A-Za-z]\w*)\s*=\s*\[\s*\1\s*[,; ]""")
        // The backreference \1 needs the same name inside the brackets, anchored at the trimmed
        // line start: "v = [v, k]" matches, "v = [w, k]" does not.
        active.filter { growLine.containsMatchIn(it.second) }.take(4).forEach { concerns += AnalysisBlock(
            "第 ${it.first} 行有数组拼接：若位于循环内，可预分配容量并按索引写入，再比较实际耗时。"
        ) }

        // The summary always comes first; lines.size counts blank and comment lines, active.size
        // only code lines.
        val sections = mutableListOf(
            AnalysisSection(
                title = "当前脚本",
                blocks = listOf(
                    AnalysisBlock(
                        "共 ${lines.size} 行，其中 ${active.size} 行包含代码。云端未返回可用结果，以下仅提供本地检查线索。"
                    )
                )
            )
        )
        // With no concerns the section is left out rather than shown empty.
        if (concerns.isNotEmpty()) {
            sections += AnalysisSection("值得检查的位置", concerns)
        }

        // Any unrecognized goal falls to the debugging steps in the else branch.
        val nextActions = when (goal) {
            "optimize" -> listOf(
                "先在 MATLAB 使用 tic / toc 测量耗时，重复多次记录；当前检查无法证明任何提速。",
                "检查循环中的数组增长和重复计算；每次修改后先比较原版与新版输出，再比较速度。"
            )
            "grade" -> listOf(
                "将题目要求拆为输入、输出和约束，逐项与脚本对照；未提供题目时无法判断是否满足作业要求。",
                "准备一个已知答案的小样例，再检查空输入、边界值和维度不匹配时的表现。"
            )
            "interpret" -> listOf(
                "顺着赋值和分支检查最终输出，区分打印数值、工作区变量和绘图。",
                "在实验室运行可支持的语句，再把实际输出与预期逐项比较；这里没有执行脚本。"
            )
            "report" -> listOf(
                "实验目的：说明脚本要解决的问题，以及各输入变量的含义。",
                "实验步骤：记录输入数据、执行顺序、输出变量和绘图步骤。",
                "结果与结论：填写实际运行数值或图表；未运行的结果请标为待验证，不补造实验数据。"
            )
            else -> listOf(
                "从第一条报错开始，核对该行的变量是否定义、矩阵维度和索引范围。",
                "把问题缩小为可复现的短脚本，在实验室运行支持的语句；专业工具箱代码请在 MATLAB 验证。"
            )
        }
        val actionName = if (goal == "report") "报告提纲" else "下一步怎么做"
        sections += AnalysisSection(actionName, nextActions.map { AnalysisBlock(it) })
        if (context.isNotBlank()) sections += AnalysisSection("你的补充", listOf(AnalysisBlock(context)))
        // Only the runtime block passes true as the second AnalysisBlock argument.
        if (runtime.isNotBlank()) sections += AnalysisSection("附带的最近输出", listOf(AnalysisBlock(runtime, true)))
        return CodeAnalysisDocument(sections = sections, localFallback = true)
    }
}
