/*
 * Turns LaTeX math into readable plain text through ordered regex passes: matrices, delimiters,
 * dollar signs, function names, nested commands, then symbols.
 */
package com.gallabex.matlab

object AnalysisMathText {
    fun format(value: String): String {
        var text = value
        // LaTeX matrices become bracketed rows separated by "; "
        text = Regex("""\\begin\{([bpvV]?matrix)\}([\s\S]*?)\\end\{\1\}""").replace(text) {
            // Row breaks \\ become "; " and & columns become spaces, e.g.
            // \begin{pmatrix}1&2\\3&4\end{pmatrix} gives [1 2; 3 4].
            val body = it.groupValues[2].trim().replace("\\\\", "; ")
                .replace(Regex("""\s*&\s*"""), " ")
            "[$body]"
        }
        text = text
            .replace("\\(", "")
            .replace("\\)", "")
            .replace("\\[", "")
            .replace("\\]", "")
            .replace("\\left", "")
            .replace("\\right", "")
        // Display $$…$$ is tried before inline $…$; inline spans stop at newlines.
        text = Regex("""\$\$([\s\S]*?)\$\$|\$([^$\n]+)\$""").replace(text) {
            it.groups[1]?.value ?: it.groupValues[2]
        }
        val functions = "sin|cos|tan|asin|acos|atan|sinh|cosh|tanh|log|ln|exp|lim|sum|det|min|max"
        // The \b keeps \sinh from being cut down to sin.
        text = Regex("""\\($functions)\b""").replace(text) { it.groupValues[1] }
        // Each pattern matches only brace-free arguments, so three passes unwrap up to three
        // nesting levels, e.g. \frac{\sqrt{2}}{2} needs two passes.
        repeat(3) {
            text = Regex("""\\frac\{([^{}]+)\}\{([^{}]+)\}""").replace(text) {
                "(${it.groupValues[1]})/(${it.groupValues[2]})"
            }
            text = Regex("""\\(?:text|mathrm|mathbf)\{([^{}]+)\}""").replace(text) {
                it.groupValues[1]
            }
            text = Regex("""\\sqrt\{([^{}]+)\}""").replace(text) {
                "sqrt(${it.groupValues[1]})"
            }
        }
        // The word boundary leaves a longer command starting with, say, \pi untouched.
        mapOf(
            "times" to "\u00d7",
            "cdot" to "\u00b7",
            "pi" to "\u03c0",
            "theta" to "\u03b8",
            "alpha" to "\u03b1",
            "beta" to "\u03b2",
            "lambda" to "\u03bb",
            "infty" to "\u221e",
            "leq" to "\u2264",
            "geq" to "\u2265",
            "neq" to "\u2260",
        ).forEach { (command, symbol) ->
            text = text.replace(Regex("""\\$command\b"""), symbol)
        }
        return text
    }
}
