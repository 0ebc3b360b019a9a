/*
 * Turns one line of source into Tokens, each with a type, text, start offset and a flag for
 * whether whitespace came before it. tokenize looks at the current character and dispatches to
 * number, identifier, quote or symbol. Each of these advances index and calls add. bracketDepth
 * and the whitespace flag let quote tell a transpose from a string. An END token is always
 * appended. index and tokens are never reset, so a second call only appends another END token.
 */
package com.gallabex.matlab.lab.engine

class MatlabLexer(
    private val source: String,
    private val line: Int,
    private val baseColumn: Int,
) {
    private var index = 0
    private var bracketDepth = 0
    private var whitespace = false
    private val tokens = mutableListOf<Token>()

    fun tokenize(): List<Token> {
        while (index < source.length) {
            val char = source[index]
            when {
                char.isWhitespace() -> {
                    whitespace = true
                    index++
                }
                // A leading dot followed by a digit, such as ".5", starts a number, while a lone
                // '.' goes to symbol.
                char.isDigit() || (char == '.' && source.getOrNull(index + 1)?.isDigit() == true) -> number()
                char.isLetter() || char == '_' -> identifier()
                char == '\'' -> quote()
                else -> symbol()
            }
        }
        // The END token records whether trailing whitespace came after the last token.
        tokens += Token(TokenType.END, "", source.length, whitespace)
        return tokens
    }

    private fun add(type: TokenType, value: String, start: Int) {
        // The flag describes the gap before this token and is then cleared for the next one.
        tokens += Token(type, value, start, whitespace)
        whitespace = false
    }

    private fun number() {
        val start = index
        while (source.getOrNull(index)?.isDigit() == true) index++
        if (source.getOrNull(index) == '.' && source.getOrNull(index + 1) !in listOf('*', '/', '\\', '^', '\'')) {
            index++
            while (source.getOrNull(index)?.isDigit() == true) index++
        }
        val current = source.getOrNull(index)
        // The exponent needs at least one digit, so "1e" or "1e+" throws.
        if (current == 'e' || current == 'E') {
            index++
            if (source.getOrNull(index) == '+' || source.getOrNull(index) == '-') index++
            val digits = index
            while (source.getOrNull(index)?.isDigit() == true) index++
            if (index == digits) {
                syntax("科学计数法缺少指数", "Missing numeric exponent", start)
            }
        }
        val text = source.substring(start, index)
        // Only the numeric part is validated, because an i/j suffix has not been read yet.
        if (text.toDoubleOrNull() == null) {
            syntax("数字格式无效：$text", "Invalid number '$text'", start)
        }
        // An 'i' or 'j' right after the number is kept in the NUMBER text, as in "3i" or "2e3j".
        if (source.getOrNull(index) == 'i' || source.getOrNull(index) == 'j') {
            index++
            add(TokenType.NUMBER, source.substring(start, index), start)
        } else {
            add(TokenType.NUMBER, text, start)
        }
    }

    private fun identifier() {
        val start = index
        while (source.getOrNull(index)?.let { it.isLetterOrDigit() || it == '_' } == true) index++
        add(TokenType.IDENTIFIER, source.substring(start, index), start)
    }

    private fun quote() {
        val previous = tokens.lastOrNull()?.type
        // Outside brackets, or with no space before it, a quote after a value-like token is a
        // transpose ("a'"). Inside brackets after a space it starts a string ("[a 'b']").
        val isTranspose = !whitespace || bracketDepth == 0
        if (isTranspose && previous in setOf(TokenType.NUMBER, TokenType.IDENTIFIER, TokenType.RPAREN, TokenType.RBRACKET, TokenType.TRANSPOSE)) {
            add(TokenType.TRANSPOSE, "'", index++)
            return
        }
        val start = index
        index++
        val value = StringBuilder()
        while (index < source.length) {
            if (source[index] == '\'') {
                // A doubled quote stands for one quote, so 'it''s' yields it's.
                if (source.getOrNull(index + 1) == '\'') {
                    value.append('\'')
                    index += 2
                    continue
                }
                index++
                add(TokenType.STRING, value.toString(), start)
                return
            }
            value.append(source[index++])
        }
        // Running out of source before a closing quote reports the offset of the opening quote.
        syntax("字符串没有闭合", "Unterminated string", start)
    }

    private fun symbol() {
        val start = index
        // Two-character operators are tried first so that ".*" is not split. The substring is
        // clipped at the end of source.
        val two = source.substring(start, minOf(source.length, index + 2))
        val type = when (two) {
            ".*" -> TokenType.DOT_STAR
            "./" -> TokenType.DOT_SLASH
            ".\\" -> TokenType.DOT_BACKSLASH
            ".^" -> TokenType.DOT_CARET
            ".'" -> TokenType.TRANSPOSE
            "==" -> TokenType.EQUAL_EQUAL
            "~=" -> TokenType.NOT_EQUAL
            "<=" -> TokenType.LESS_EQUAL
            ">=" -> TokenType.GREATER_EQUAL
            "&&" -> TokenType.AND
            "||" -> TokenType.OR
            else -> null
        }
        if (type != null) {
            index += 2
            add(type, two, start)
            return
        }
        val single = source[index++]
        val tokenType = when (single) {
            '+' -> TokenType.PLUS
            '-' -> TokenType.MINUS
            '*' -> TokenType.STAR
            '/' -> TokenType.SLASH
            '\\' -> TokenType.BACKSLASH
            '^' -> TokenType.CARET
            '(' -> TokenType.LPAREN
            ')' -> TokenType.RPAREN
            '[' -> TokenType.LBRACKET
            ']' -> TokenType.RBRACKET
            ',' -> TokenType.COMMA
            ';' -> TokenType.SEMICOLON
            ':' -> TokenType.COLON
            '<' -> TokenType.LESS
            '>' -> TokenType.GREATER
            '&' -> TokenType.ELEMENT_AND
            '|' -> TokenType.ELEMENT_OR
            '~' -> TokenType.NOT
            '@' -> TokenType.AT
            else -> syntax("无法识别字符：${source[start]}", "Unexpected character '${source[start]}'", start)
        }
        // The depth is updated before add so that later quotes see the current bracket context.
        if (tokenType == TokenType.LBRACKET) bracketDepth++
        if (tokenType == TokenType.RBRACKET) bracketDepth--
        add(tokenType, source.substring(start, index), start)
    }

    private fun syntax(friendly: String, raw: String, offset: Int): Nothing {
        // The offset is relative to source, and baseColumn shifts it to a column in the full line.
        throw MatlabExecutionException.syntax(friendly, raw, line, baseColumn + offset)
    }
}
