// Stand-in for EditorKit's language-python module, which no package registry here serves: a small
// language on language-base's Language that styles keywords, numbers, strings and comments.
package com.blacksquircle.ui.language.python

import com.blacksquircle.ui.language.base.Language
import com.blacksquircle.ui.language.base.model.ColorScheme
import com.blacksquircle.ui.language.base.model.ParseResult
import com.blacksquircle.ui.language.base.model.Suggestion
import com.blacksquircle.ui.language.base.parser.LanguageParser
import com.blacksquircle.ui.language.base.provider.SuggestionProvider
import com.blacksquircle.ui.language.base.span.StyleSpan
import com.blacksquircle.ui.language.base.span.SyntaxHighlightSpan
import com.blacksquircle.ui.language.base.styler.LanguageStyler
import com.blacksquircle.ui.language.base.utils.WordsManager

class PythonLanguage : Language {
    override fun getName(): String = "python"
    override fun getParser(): LanguageParser = PythonParser
    override fun getProvider(): SuggestionProvider = PythonProvider()
    override fun getStyler(): LanguageStyler = PythonStyler
}

private object PythonParser : LanguageParser {
    override fun execute(name: String, source: String): ParseResult = ParseResult(null)
}

private class PythonProvider : SuggestionProvider {
    private val words = WordsManager()
    override fun getAll(): Set<Suggestion> = words.getWords()
    override fun processLine(lineNumber: Int, text: String) = words.processLine(lineNumber, text)
    override fun deleteLine(lineNumber: Int) = words.deleteLine(lineNumber)
    override fun clearLines() = words.clearLines()
}

internal object PythonStyler : LanguageStyler {
    /**
     * KEYWORDS also matches end, function and disp, and COMMENTS also starts at %, which the
     * language-python styler does not treat as keywords or comments.
     */
    private val KEYWORDS = Regex(
        "\\b(and|as|assert|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|" +
            "lambda|nonlocal|not|or|pass|raise|return|try|while|with|yield|None|True|False|end|function|disp)\\b",
    )
    private val NUMBERS = Regex("\\b\\d+(\\.\\d+)?([eE][+-]?\\d+)?\\b")
    private val STRINGS = Regex("\"(\\\\.|[^\"\\\\\\n])*\"|'(\\\\.|[^'\\\\\\n])*'")
    private val COMMENTS = Regex("[#%][^\\n]*")

    override fun execute(source: String, scheme: ColorScheme): List<SyntaxHighlightSpan> {
        val spans = mutableListOf<SyntaxHighlightSpan>()
        val taken = BooleanArray(source.length)
        // Comments and strings first, so keywords and numbers inside them are not styled again.
        for ((regex, color) in listOf(
            COMMENTS to scheme.commentColor,
            STRINGS to scheme.stringColor,
            KEYWORDS to scheme.keywordColor,
            NUMBERS to scheme.numberColor,
        )) {
            for (match in regex.findAll(source)) {
                if (match.range.any { taken[it] }) continue
                match.range.forEach { taken[it] = true }
                spans += SyntaxHighlightSpan(StyleSpan(color), match.range.first, match.range.last + 1)
            }
        }
        return spans.sorted()
    }
}
