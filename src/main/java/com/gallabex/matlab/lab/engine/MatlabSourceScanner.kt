/*
 * Splits MATLAB source into statements in one left-to-right pass, tagging each with the 1-based
 * line and column of its first non-blank character and whether a top-level semicolon ended it.
 * Local state tracks position, an open quote, a %{ %} block comment and bracket depths; append and
 * flush build and emit the pending statement, and syntax errors are thrown for stray closers or
 * anything left open at the end.
 */
package com.gallabex.matlab.lab.engine

internal object MatlabSourceScanner {
    fun scan(code: String): List<SourceStatement> {
        val statements = mutableListOf<SourceStatement>()
        val builder = StringBuilder()
        var line = 1
        var column = 1
        var statementLine = 1
        var statementColumn = 1
        var quote: Char? = null
        var blockComment = false
        var brackets = 0
        var parentheses = 0

        // Leading whitespace is dropped, and the first kept character's position becomes the
        // statement's start.
        fun append(ch: Char) {
            if (builder.isEmpty() && !ch.isWhitespace()) {
                statementLine = line
                statementColumn = column
            }
            if (builder.isNotEmpty() || !ch.isWhitespace()) builder.append(ch)
        }

        // Text that trims to empty, as from ;; or blank lines, yields no statement.
        fun flush(suppress: Boolean) {
            val text = builder.toString().trim()
            if (text.isNotEmpty()) statements += SourceStatement(text, statementLine, statementColumn, suppress)
            builder.clear()
        }

        var index = 0
        while (index < code.length) {
            val ch = code[index]
            val next = code.getOrNull(index + 1)
            // Block markers count only when %{ or %} stands alone on its line; index then jumps to
            // that line's newline, which the next branches handle.
            if (column == 1 && quote == null) {
                val cut = code.indexOf('\n', index).let { if (it < 0) code.length else it }
                val directive = code.substring(index, cut).trim()
                when {
                    directive == "%{" -> {
                        blockComment = true
                        index = cut
                        continue
                    }
                    blockComment && directive == "%}" -> {
                        blockComment = false
                        index = cut
                        continue
                    }
                }
            }
            if (blockComment) {
                if (ch == '\n') { line += 1; column = 1 } else column += 1
                index += 1
                continue
            }
            // Inside a string, brackets, % and ; are kept as plain text; a doubled quote, as in
            // 'it''s', is an escaped quote and keeps the string open.
            if (quote != null) {
                append(ch)
                if (ch == quote) {
                    if (next == quote) { append(ch); index += 1; column += 1 } else quote = null
                }
                if (ch == '\n') throw MatlabExecutionException.syntax("字符串不能直接跨行，请使用拼接或换行转义", "Unterminated string", line, column)
                index += 1
                column += 1
                continue
            }

            // A % comment skips to the newline, which still ends the statement; ... with a
            // following newline replaces the break with a space, joining the lines.
            if (ch == '%' || (ch == '.' && next == '.' && code.getOrNull(index + 2) == '.')) {
                val keepNewline = ch != '%'
                val commentEnd = code.indexOf('\n', index).let { if (it < 0) code.length else it }
                if (keepNewline && commentEnd < code.length) {
                    append(' ')
                    index = commentEnd + 1
                    line += 1
                    column = 1
                } else {
                    column += commentEnd - index
                    index = commentEnd
                }
                continue
            }

            // 单引号紧跟标识符、数字或 ]).'" 时是转置运算符，不开始字符串
            if ((ch == '\'' || ch == '"') &&
                !(ch == '\'' && builder.lastOrNull { !it.isWhitespace() }?.let { it.isLetterOrDigit() || it in "]).'\"" } == true)
            ) {
                // The opening quote is appended further down, so it stays in the statement text.
                quote = ch
            }

            if (ch == '[') brackets += 1 else if (ch == ']') { brackets -= 1; if (brackets < 0) throw MatlabExecutionException.syntax("多余的 ]", "Unexpected ']'", line, column) }
            else if (ch == '(') parentheses += 1 else if (ch == ')') { parentheses -= 1; if (parentheses < 0) throw MatlabExecutionException.syntax("多余的 )", "Unexpected ')'", line, column) }

            // At top level ; ends a statement with output suppressed and , without; inside
            // brackets they stay as separators, so [1;2] is one statement.
            if ((ch == ';' || ch == ',') && brackets == 0 && parentheses == 0) {
                flush(ch == ';')
                index += 1
                column += 1
                continue
            }
            // 续行：矩阵中把换行归一为 ;，圆括号中归一为空格。
            if (ch == '\n') {
                if (brackets > 0) append(';') else if (parentheses > 0) append(' ') else flush(false)
                index += 1
                line += 1
                column = 1
                continue
            }
            append(ch)
            index += 1
            column += 1
        }
        if (blockComment) throw MatlabExecutionException.syntax("块注释缺少 %}", "Unterminated block comment", line, column)
        // Unclosed strings and brackets are reported at the start of the pending statement, not at
        // end of input.
        if (quote != null) throw MatlabExecutionException.syntax("字符串没有闭合", "Unterminated string", statementLine, statementColumn)
        if (brackets != 0 || parentheses != 0) throw MatlabExecutionException.syntax("表达式括号没有闭合", "Unterminated brackets", statementLine, statementColumn)
        // The last statement, lacking a closing newline or separator, is emitted unsuppressed.
        flush(false)
        return statements
    }
}
